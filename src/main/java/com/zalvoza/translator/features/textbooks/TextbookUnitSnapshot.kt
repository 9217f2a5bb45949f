/*
 * Lightweight, non-serializable summary of a unit that carries no word list.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookUnitSnapshot(
    val id: String,
    val name: String,
    val wordCount: Int
)
