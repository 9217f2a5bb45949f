/*
 * Passes each row it receives straight to the view model's toggleFavorite, as a file-private
 * one-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

private class ToggleFavoriteRef(private val viewModel: VocabularyBookViewModel) : (VocabularyPresentationRow) -> Unit {
    override fun invoke(row: VocabularyPresentationRow) {
        viewModel.toggleFavorite(row)
    }
}
