/*
 * What words to load, plus heading, book name and unit snapshots.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookWordScope(
    val request: TextbookWordsRequest,
    val title: String,
    val textbookName: String = "",
    val units: List<TextbookUnitSnapshot> = emptyList(),
)
