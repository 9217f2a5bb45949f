/*
 * Groups a filter dimension's id and name with the tags that can be chosen under it.
 */
package com.zalvoza.translator.features.listen

data class ListenFilterDimension(
    val bizId: String,
    val name: String,
    val tags: List<ListenFilterTag>,
)
