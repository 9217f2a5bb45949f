/*
 * Turns a recognition session state into the speech UI's connection status and three flags in one
 * pure mapping. Callers pass the current session state to make and get a new value back. Nothing
 * is kept between calls, so each result depends only on the state passed in.
 */
package com.zalvoza.translator.features.expression.shell.speech

import com.zalvoza.translator.services.recognition.RecognitionSessionState

/**
 * isRunning is true only in the Running case, which is also the only case that yields Connected;
 * playback is unavailable only while cleaning.
 */
data class ExpressionSpeechSemanticState(
    val connectionState: ExpressionSpeechConnectionSemanticState,
    val isRunning: Boolean,
    val isControlDisabled: Boolean,
    val isPlaybackAvailable: Boolean,
) {
    /**
     * The when has no else branch, so it must list every session state; adding a new state breaks
     * compilation until it gets a case here.
     */
    companion object {
        // Maps the recognition session state onto the speech UI state.
        fun make(recognitionState: RecognitionSessionState): ExpressionSpeechSemanticState =
            when (recognitionState) {
                // Control is disabled only in Starting and Cleaning; Cleaning reports an Idle
                // connection rather than Failed, so going from Running to Cleaning shows Idle with
                // the control disabled and playback unavailable.
                RecognitionSessionState.Idle -> ExpressionSpeechSemanticState(
                    connectionState = ExpressionSpeechConnectionSemanticState.Idle,
                    isRunning = false,
                    isControlDisabled = false,
                    isPlaybackAvailable = true,
                )

                is RecognitionSessionState.Starting -> ExpressionSpeechSemanticState(
                    connectionState = ExpressionSpeechConnectionSemanticState.Connecting,
                    isRunning = false,
                    isControlDisabled = true,
                    isPlaybackAvailable = true,
                )

                is RecognitionSessionState.Running -> ExpressionSpeechSemanticState(
                    connectionState = ExpressionSpeechConnectionSemanticState.Connected(recognitionState.sessionID),
                    isRunning = true,
                    isControlDisabled = false,
                    isPlaybackAvailable = true,
                )

                is RecognitionSessionState.Cleaning -> ExpressionSpeechSemanticState(
                    connectionState = ExpressionSpeechConnectionSemanticState.Idle,
                    isRunning = false,
                    isControlDisabled = true,
                    isPlaybackAvailable = false,
                )

                is RecognitionSessionState.Failed -> ExpressionSpeechSemanticState(
                    connectionState = ExpressionSpeechConnectionSemanticState.Failed,
                    isRunning = false,
                    isControlDisabled = false,
                    isPlaybackAvailable = true,
                )
            }
    }
}
