/*
 * Serializable textbook together with its units; book returns textbook, and wordCount adds up the
 * words across units.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

@Serializable
data class TextbookDetail(
    val textbook: Textbook,
    val units: List<TextbookUnit>
) {
    val book: Textbook
        get() = textbook

    /**
     * Zero when units is empty.
     */
    val wordCount: Int
        get() = units.sumOf { it.words.size }
}
