/*
 * Serializable textbook unit holding its words; id, title and wordCount are computed from bizId,
 * unitName and the list's size.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookUnit(
    val bizId: String,
    val unitName: String,
    val words: List<TextbookWord>
) {
    val id: String
        get() = bizId

    val title: String
        get() = unitName

    val wordCount: Int
        get() = words.size
}
