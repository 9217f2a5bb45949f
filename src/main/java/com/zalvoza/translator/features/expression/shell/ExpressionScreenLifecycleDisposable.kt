/*
 * Disposal hook for the expression screen. When disposed, it stops observing the lifecycle owner
 * and reports both mode contents as disappearing.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent

class ExpressionScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentTranslationContent: State<ExpressionModeContent>,
    private val currentCorrectionContent: State<ExpressionModeContent>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so it gets no further events. The app-active flag then
        // comes from the lifecycle's state at disposal, and both contents are read from their
        // State holders.
        lifecycleOwner.lifecycle.removeObserver(observer)
        updateExpressionModePageContextsForDisappear(
            isAppActive = expressionScreenIsAppActive(lifecycleOwner.lifecycle.currentState),
            translationContent = translationContentOf(currentTranslationContent),
            correctionContent = correctionContentOf(currentCorrectionContent),
        )
    }
}
