/*
 * Describes one selectable tag; when sortOrder is present, it sets the tag's place in the list.
 */
package com.zalvoza.translator.features.listen

data class ListenFilterTag(
    val bizId: String,
    val name: String,
    val sortOrder: Int? = null,
)
