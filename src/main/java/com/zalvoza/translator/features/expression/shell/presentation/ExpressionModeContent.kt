/*
 * Groups the callbacks and composable slots of an expression-mode screen, reading its history
 * flag, recognition state and inactivity banner text from provider lambdas on every access. The
 * plain properties call the plain providers, while the observed functions call composable
 * providers that default to those same plain ones. Callers can therefore pass a separate
 * composable reader for use inside composition without changing the plain reads.
 */
package com.zalvoza.translator.features.expression.shell.presentation

import androidx.compose.runtime.Composable
import com.zalvoza.translator.features.expression.shell.ExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.services.recognition.RecognitionSessionState

class ExpressionModeContent(
    private val hasHistoryProvider: () -> Boolean,
    private val observedHasHistoryProvider: @Composable () -> Boolean = {
        hasHistoryProvider()
    },
    private val recognitionStateProvider: () -> RecognitionSessionState,
    private val observedRecognitionStateProvider: @Composable () -> RecognitionSessionState = {
        recognitionStateProvider()
    },
    private val inactivityBannerMessageProvider: () -> String,
    private val observedInactivityBannerMessageProvider: @Composable () -> String = {
        inactivityBannerMessageProvider()
    },
    val updatePageContext: (ExpressionPageContext) -> Unit = {},
    val dismissInactivityBanner: () -> Unit,
    val startRecognition: suspend () -> Boolean,
    val stopRecognition: () -> Unit,
    val primaryActionIntentProvider: () -> ExpressionDeviceModeIntent? = { null },
    val performPrimaryActionIntent: (ExpressionDeviceModeIntent) -> Unit = {},
    val makeDeleteAllRequest: () -> ExpressionHistoryDeletionRequest,
    val mainContent: @Composable (
        requestHistoryDeletion: (ExpressionHistoryDeletionRequest) -> Unit
    ) -> Unit,
    val bottomPanelContent: @Composable () -> Unit,
    val overlayContent: @Composable () -> Unit
) {
    // Each access calls the provider again, so nothing is cached here.
    val hasHistory: Boolean
        get() = hasHistoryProvider()

    val recognitionState: RecognitionSessionState
        get() = recognitionStateProvider()

    fun isRecognitionRunning(): Boolean = recognitionState is RecognitionSessionState.Running

    // Starting and Cleaning count as transitioning. Running, Idle and Failed do not. Because the
    // when has no else branch, a new state type must be classified here.
    fun isRecognitionTransitioning(): Boolean = when (val state = recognitionState) {
        is RecognitionSessionState.Starting,
        is RecognitionSessionState.Cleaning -> true
        RecognitionSessionState.Idle,
        is RecognitionSessionState.Running,
        is RecognitionSessionState.Failed -> false
    }

    val inactivityBannerMessage: String
        get() = inactivityBannerMessageProvider()

    @Composable
    fun observedHasHistory(): Boolean = observedHasHistoryProvider()

    @Composable
    fun observedRecognitionState(): RecognitionSessionState = observedRecognitionStateProvider()

    @Composable
    fun observedInactivityBannerMessage(): String = observedInactivityBannerMessageProvider()
}
