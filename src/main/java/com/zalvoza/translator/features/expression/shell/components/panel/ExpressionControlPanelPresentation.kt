/*
 * Builds the immutable view state for the speech control panel from the recognition state, the
 * latest transcript and the audio spectrum. The companion's `speech` factory leaves prompt choice
 * and spinner logic to private helpers. It hands waveform scaling to AudioWaveformHeightMapper
 * with the feature's waveform configuration and passes the accessory through unchanged.
 */
package com.zalvoza.translator.features.expression.shell.components.panel

import com.zalvoza.translator.features.expression.shell.speech.expressionSpeechWaveformConfiguration
import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper

data class ExpressionControlPanelPresentation(
    val transcriptText: String,
    val transcriptKind: TranscriptKind,
    val primaryActionIconName: String,
    val showsPrimaryActionSpinner: Boolean,
    val isPrimaryActionDisabled: Boolean,
    val waveformHeights: List<Double>,
    val accessory: ExpressionControlPanelAccessoryPresentation,
) {
    /**
     * Preview means a non-blank transcript is shown, and Prompt means a state-based prompt from
     * the copy is shown instead.
     */
    enum class TranscriptKind {
        Prompt,
        Preview,
    }

    companion object {
        fun speech(
            copy: ExpressionSpeechControlCopy,
            currentTranscript: String?,
            recognitionState: RecognitionSessionState,
            audioSpectrum: AudioSpectrumSnapshot,
            isSpeechActive: Boolean,
            isRunning: Boolean,
            isControlDisabled: Boolean,
            accessory: ExpressionControlPanelAccessoryPresentation,
        ): ExpressionControlPanelPresentation {
            return ExpressionControlPanelPresentation(
                transcriptText = transcriptText(copy, currentTranscript, recognitionState),
                transcriptKind = if (currentTranscript?.trim()?.isNotEmpty() == true) {
                    TranscriptKind.Preview
                } else {
                    TranscriptKind.Prompt
                },
                primaryActionIconName = if (isRunning) "stop-fill" else "play-fill",
                showsPrimaryActionSpinner = showsPrimaryActionSpinner(recognitionState),
                isPrimaryActionDisabled = isControlDisabled,
                waveformHeights = AudioWaveformHeightMapper.map(
                    spectrum = audioSpectrum,
                    isSpeechActive = isSpeechActive,
                    configuration = expressionSpeechWaveformConfiguration,
                ),
                accessory = accessory,
            )
        }

        /**
         * Returns the transcript untrimmed when it has non-whitespace content; otherwise it picks
         * a prompt from the copy by session state.
         */
        private fun transcriptText(
            copy: ExpressionSpeechControlCopy,
            currentTranscript: String?,
            recognitionState: RecognitionSessionState,
        ): String {
            if (currentTranscript?.trim()?.isNotEmpty() == true) {
                return currentTranscript
            }

            // The `when` has no else branch, so any new state must be mapped here. Failed falls
            // back to idlePrompt.
            return when (recognitionState) {
                RecognitionSessionState.Idle -> copy.idlePrompt
                is RecognitionSessionState.Starting -> copy.startingPrompt
                is RecognitionSessionState.Running -> copy.listeningPrompt
                is RecognitionSessionState.Cleaning -> copy.stoppingPrompt
                is RecognitionSessionState.Failed -> copy.idlePrompt
            }
        }

        /**
         * True only for the transitional Starting and Cleaning states.
         */
        private fun showsPrimaryActionSpinner(
            recognitionState: RecognitionSessionState,
        ): Boolean {
            return recognitionState is RecognitionSessionState.Starting ||
                recognitionState is RecognitionSessionState.Cleaning
        }
    }
}
