package com.zalvoza.translator.features.expression.shell

import androidx.lifecycle.Lifecycle
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPageContext

internal fun targetContentMode(
    intent: ExpressionDeviceModeIntent,
    selectedMode: ExpressionMode
): ExpressionMode {
    return when (intent) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        // Stop intents keep the selected mode, so stopping never changes which content is shown.
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> selectedMode
    }
}

internal fun appRecognitionTargetMode(intent: ExpressionDeviceModeIntent): ExpressionMode? {
    return when (intent) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        // Stop intents name no mode to start recognition for, hence null.
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> null
    }
}

internal fun handleModeSelection(
    mode: ExpressionMode,
    selectedMode: ExpressionMode,
    activeModeContent: ExpressionModeContent,
    isModeSelectionLocked: Boolean = false,
    onDirectSwitch: () -> Unit,
    onConfirmRequired: (ExpressionModeSwitchRequest) -> Unit
) {
    // Locked selection or re-selecting the current mode calls no callback.
    if (isModeSelectionLocked || mode == selectedMode) {
        return
    }

    // While recognition runs, neither callback switches directly; the caller gets a request with
    // both modes and decides. The banner stays, since the switch may be declined.
    if (activeModeContent.isRecognitionRunning()) {
        onConfirmRequired(
            ExpressionModeSwitchRequest(
                sourceMode = selectedMode,
                targetMode = mode
            )
        )
        return
    }

    activeModeContent.dismissInactivityBanner()
    onDirectSwitch()
}

internal fun updateExpressionModePageContexts(
    selectedMode: ExpressionMode,
    isAppActive: Boolean,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent
) {
    translationContent.updatePageContext(
        ExpressionPageContext(
            isAppActive = isAppActive,
            isHistoryVisible = selectedMode == ExpressionMode.Translation
        )
    )
    correctionContent.updatePageContext(
        ExpressionPageContext(
            isAppActive = isAppActive,
            isHistoryVisible = selectedMode == ExpressionMode.Correction
        )
    )
}

internal fun updateExpressionModePageContextsForDisappear(
    isAppActive: Boolean,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent
) {
    // On disappear, both contents are marked not visible whatever mode was selected; only the
    // app-active flag carries over.
    val context = ExpressionPageContext(
        isAppActive = isAppActive,
        isHistoryVisible = false
    )
    translationContent.updatePageContext(context)
    correctionContent.updatePageContext(context)
}

internal fun expressionScreenIsAppActive(
    lifecycleState: Lifecycle.State
): Boolean {
    // Only RESUMED counts as active; STARTED (visible but not in front) counts as inactive.
    return lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
}
