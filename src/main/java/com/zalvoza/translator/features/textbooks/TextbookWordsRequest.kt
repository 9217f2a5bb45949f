/*
 * Identifies words to fetch: a textbook, optionally narrowed to one unit.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookWordsRequest(
    val textbookId: String,
    val unitId: String? = null,
)
