/*
 * Result of a words fetch: the list of textbook words returned.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookWordsResponse(
    val words: List<TextbookWord>,
)
