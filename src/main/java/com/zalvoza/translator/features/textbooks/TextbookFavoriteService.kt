package com.zalvoza.translator.features.textbooks

interface TextbookFavoriteService {
    /**
     * The default yields no favorites, so implementers may skip overriding it.
     */
    suspend fun favoriteWords(): Set<String> = emptySet()

    @Throws(TextbookFavoriteUnavailable::class)
    suspend fun setFavorite(request: TextbookFavoriteRequest): TextbookFavoriteResponse
}
