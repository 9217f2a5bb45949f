/*
 * Wraps closing the scenario practice dialog as a no-argument callback for the UI.
 */
package com.zalvoza.translator.features.vocabularybook

internal class DismissScenarioPracticeGenerationDialogAction(
    private val viewModel: VocabularyBookViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissScenarioPracticeGenerationDialog()
    }
}
