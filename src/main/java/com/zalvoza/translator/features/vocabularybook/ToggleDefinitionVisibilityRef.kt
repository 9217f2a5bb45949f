/*
 * Adapts the view model's toggleDefinitionVisibility into a file-private, no-argument callback.
 */
package com.zalvoza.translator.features.vocabularybook

private class ToggleDefinitionVisibilityRef(private val viewModel: VocabularyBookViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDefinitionVisibility()
    }
}
