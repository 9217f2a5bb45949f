/*
 * Adapts the view model into a no-argument function that forwards each finish dialog dismiss
 * request to it.
 */
package com.zalvoza.translator.features.scenariopractice.screen

import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailViewModel

internal class FinishDialogDismissAction(
    private val viewModel: ScenarioPracticeDetailViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.handleFinishDialogDismissRequest()
    }
}
