/*
 * Forwards each VocabularyPresentationRow it receives to the view model's requestActions, as a
 * file-private one-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

private class RequestActionsRef(private val viewModel: VocabularyBookViewModel) : (VocabularyPresentationRow) -> Unit {
    override fun invoke(row: VocabularyPresentationRow) {
        viewModel.requestActions(row)
    }
}
