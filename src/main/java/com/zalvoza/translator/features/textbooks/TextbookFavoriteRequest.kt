/*
 * Describes one favorite toggle for setFavorite, optionally carrying the full word.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookFavoriteRequest(
    val textbookId: String,
    val wordId: String,
    val isFavorite: Boolean,
    val word: TextbookWord? = null
)
