/*
 * Implements the favorite service by rejecting every setFavorite call with
 * TextbookFavoriteUnavailable.
 */
package com.zalvoza.translator.features.textbooks

object UnavailableTextbookFavoriteService : TextbookFavoriteService {
    override suspend fun setFavorite(request: TextbookFavoriteRequest): TextbookFavoriteResponse {
        throw TextbookFavoriteUnavailable()
    }
}
