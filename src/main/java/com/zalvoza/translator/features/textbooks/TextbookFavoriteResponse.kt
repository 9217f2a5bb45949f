/*
 * Result of setFavorite, reporting the word's favorite state afterwards.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookFavoriteResponse(
    val wordId: String,
    val isFavorite: Boolean
)
