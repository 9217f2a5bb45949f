/*
 * Adapts the view model's requestDeletionFromActions into a file-private, no-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

private class RequestDeletionRef(private val viewModel: VocabularyBookViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestDeletionFromActions()
    }
}
