/*
 * Adapts viewModel.cancelActions into a no-argument function object for callbacks.
 */
package com.zalvoza.translator.features.vocabularybook

internal class CancelActionsRef(private val viewModel: VocabularyBookViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelActions()
    }
}
