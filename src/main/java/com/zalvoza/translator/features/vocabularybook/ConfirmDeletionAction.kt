/*
 * Wraps the view model's deletion confirmation as a no-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

internal class ConfirmDeletionAction(
    private val viewModel: VocabularyBookViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmDeletion()
    }
}
