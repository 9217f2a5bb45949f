/*
 * Adapts the view model's generateScenarioPracticeFromActions into a file-private, no-argument
 * callback.
 */
package com.zalvoza.translator.features.vocabularybook

private class GenerateScenarioPracticeRef(private val viewModel: VocabularyBookViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.generateScenarioPracticeFromActions()
    }
}
