/*
 * Wraps the view model's deletion cancel as a no-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

internal class CancelDeletionAction(
    private val viewModel: VocabularyBookViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelDeletion()
    }
}
