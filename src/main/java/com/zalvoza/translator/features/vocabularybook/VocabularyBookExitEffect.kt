/*
 * Calls the view model's exit handling when a Compose disposable effect is disposed.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.runtime.DisposableEffectResult

internal class VocabularyBookExitEffect(
    private val viewModel: VocabularyBookViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.handleExit()
    }
}
