/*
 * Immutable record grouping textbook, unit and word identifiers with their display names and the
 * unit's total word count.
 */
package com.zalvoza.translator.features.textbooks.reporting

data class TextbookWordView(
    val textbookId: String,
    val textbookName: String,
    val unitId: String,
    val unitName: String,
    val wordId: String,
    val unitTotalWords: Int,
)
