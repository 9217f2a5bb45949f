/*
 * Builds the ExpressionModeContent that the Expression screen renders for its translation and
 * correction modes, wiring each mode's content owner and view model into one set of providers and
 * actions. Each state comes as a pair: the plain provider reads the current StateFlow value once,
 * while its observed twin calls collectAsState, so it can only run inside composition and makes
 * its reader recompose on change. The two functions differ only in the owner type, the sections
 * drawn and the start and stop intents, and the start intent is picked at call time from the live
 * recognition state.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.collectAsState
import com.zalvoza.translator.features.expression.correction.screen.CorrectionControlSection
import com.zalvoza.translator.features.expression.correction.screen.CorrectionExpressionContentOwner
import com.zalvoza.translator.features.expression.correction.screen.CorrectionHistorySection
import com.zalvoza.translator.features.expression.correction.screen.CorrectionOverlayContent
import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.ExpressionMode
import com.zalvoza.translator.features.expression.shell.isRunning
import com.zalvoza.translator.features.expression.shell.stopIntent
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.translation.screen.TranslationControlSection
import com.zalvoza.translator.features.expression.translation.screen.TranslationExpressionContentOwner
import com.zalvoza.translator.features.expression.translation.screen.TranslationHistorySection
import com.zalvoza.translator.features.expression.translation.screen.TranslationOverlayContent

/**
 * The Expression screen's translation mode, read from its content owner. The control section's
 * start goes through the screen's device-mode intents, so the earphone is told the mode.
 */
internal fun translationModeContent(
    owner: TranslationExpressionContentOwner,
    onDeviceModeIntent: (ExpressionDeviceModeIntent) -> Unit,
): ExpressionModeContent {
    // While the mode's recognition runs, the round button stops it.
    val primaryActionIntent = {
        if (owner.viewModel.viewState.value.recognitionState.isRunning) ExpressionMode.Translation.stopIntent
        else ExpressionDeviceModeIntent.StartTranslation
    }
    // The same primaryActionIntent lambda goes to the content and to the control section, so both
    // read recognitionState when tapped and always agree: while it is running they yield
    // ExpressionMode.Translation.stopIntent, otherwise StartTranslation, and either way the intent
    // is sent to onDeviceModeIntent rather than to startRecognition. When the owner has no
    // delete-all request, the empty one is returned, so callers always get a request and never
    // null.
    return ExpressionModeContent(
        hasHistoryProvider = { owner.hasHistory.value },
        observedHasHistoryProvider = { owner.hasHistory.collectAsState().value },
        recognitionStateProvider = { owner.viewModel.viewState.value.recognitionState },
        observedRecognitionStateProvider = { owner.viewModel.viewState.collectAsState().value.recognitionState },
        inactivityBannerMessageProvider = { owner.inactivityBannerMessage.value.orEmpty() },
        observedInactivityBannerMessageProvider = { owner.inactivityBannerMessage.collectAsState().value.orEmpty() },
        updatePageContext = owner::updatePageContext,
        dismissInactivityBanner = owner::dismissInactivityBanner,
        startRecognition = { owner.viewModel.startRecognitionThroughReadinessGate() },
        stopRecognition = { owner.viewModel.stopRecognition() },
        primaryActionIntentProvider = primaryActionIntent,
        performPrimaryActionIntent = onDeviceModeIntent,
        makeDeleteAllRequest = { owner.makeDeleteAllRequest() ?: emptyHistoryDeletionRequest() },
        mainContent = { requestHistoryDeletion -> TranslationHistorySection(owner, requestHistoryDeletion) },
        bottomPanelContent = { TranslationControlSection(owner.viewModel, owner, startIntent = primaryActionIntent, onStartIntent = onDeviceModeIntent) },
        overlayContent = { TranslationOverlayContent(owner.viewModel, owner) },
    )
}

/** The Expression screen's correction mode, read from its content owner. */
internal fun correctionModeContent(
    owner: CorrectionExpressionContentOwner,
    onDeviceModeIntent: (ExpressionDeviceModeIntent) -> Unit,
): ExpressionModeContent {
    // While the mode's recognition runs, the round button stops it.
    val primaryActionIntent = {
        if (owner.viewModel.viewState.value.recognitionState.isRunning) ExpressionMode.Correction.stopIntent
        else ExpressionDeviceModeIntent.StartCorrection
    }
    // Mirrors the translation wiring with the Correction intents and sections; start recognition
    // likewise goes through the view model's readiness gate, and the control section's callback
    // parameter is named onIntent here but receives the same onDeviceModeIntent.
    return ExpressionModeContent(
        hasHistoryProvider = { owner.hasHistory.value },
        observedHasHistoryProvider = { owner.hasHistory.collectAsState().value },
        recognitionStateProvider = { owner.viewModel.viewState.value.recognitionState },
        observedRecognitionStateProvider = { owner.viewModel.viewState.collectAsState().value.recognitionState },
        inactivityBannerMessageProvider = { owner.inactivityBannerMessage.value.orEmpty() },
        observedInactivityBannerMessageProvider = { owner.inactivityBannerMessage.collectAsState().value.orEmpty() },
        updatePageContext = owner::updatePageContext,
        dismissInactivityBanner = owner::dismissInactivityBanner,
        startRecognition = { owner.viewModel.startRecognitionThroughReadinessGate() },
        stopRecognition = { owner.viewModel.stopRecognition() },
        primaryActionIntentProvider = primaryActionIntent,
        performPrimaryActionIntent = onDeviceModeIntent,
        makeDeleteAllRequest = { owner.makeDeleteAllRequest() ?: emptyHistoryDeletionRequest() },
        mainContent = { requestHistoryDeletion -> CorrectionHistorySection(owner, requestHistoryDeletion) },
        bottomPanelContent = { CorrectionControlSection(owner.viewModel, owner, startIntent = primaryActionIntent, onIntent = onDeviceModeIntent) },
        overlayContent = { CorrectionOverlayContent(owner.viewModel, owner) },
    )
}

/** With no history there is nothing to delete: the request confirms into nothing. */
private fun emptyHistoryDeletionRequest() = ExpressionHistoryDeletionRequest.deleteAll { }
