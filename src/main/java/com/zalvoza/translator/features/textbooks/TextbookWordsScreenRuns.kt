/*
 * Suspending wrappers that each forward to one TextbookWordsState operation: favorites refresh,
 * favorite toggle, or load.
 */
package com.zalvoza.translator.features.textbooks

internal suspend fun runRefreshFavorites(state: TextbookWordsState) {
    state.refreshFavorites()
}

internal suspend fun runToggleFavorite(state: TextbookWordsState) {
    state.toggleFavorite()
}

internal suspend fun runLoad(state: TextbookWordsState) {
    state.load()
}
