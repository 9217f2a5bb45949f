/*
 * Turns a correction session state into the models the correction screen draws: a history list and
 * a speech control panel. Each area has two steps, an inputs function that keeps only what it
 * needs from the state and a projection function that builds the presentation from those inputs.
 * Both input types are data classes, so they compare by value. Playback availability, running and
 * disabled flags all come from the recognition state through ExpressionSpeechSemanticState. The
 * object holds no mutable state; the control prompt text is fixed.
 */
package com.zalvoza.translator.features.expression.correction.screen

import com.zalvoza.translator.features.expression.correction.components.CorrectionHistoryCardPresenter
import com.zalvoza.translator.features.expression.correction.session.CorrectionPlaybackState
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment
import com.zalvoza.translator.features.expression.correction.session.CorrectionSessionState
import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanelAccessoryPresentation
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanelPresentation
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionSpeechControlCopy
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechSemanticState
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache

internal object CorrectionExpressionProjectionFactory {
    /**
     * Reduces the session to the three values the history list depends on, working out playback
     * availability once from the recognition state rather than per row.
     */
    fun historyInputs(
        state: CorrectionSessionState,
        selectedWordSelection: ExpressionWordSelection?,
    ): HistoryInputs {
        val semanticState = ExpressionSpeechSemanticState.make(state.recognitionState)
        return HistoryInputs(
            segments = state.segments,
            selectedWordSelection = selectedWordSelection,
            isPlaybackAvailable = semanticState.isPlaybackAvailable,
        )
    }

    /**
     * Builds one row per segment in the order of inputs.segments, so an empty list gives no rows
     * but still carries the selection. A row's playback flag combines the session-wide
     * availability with that segment's own eligibility from the card presenter. The tokenization
     * cache defaults to the shared instance, and callers may pass another.
     */
    fun historyProjection(
        inputs: HistoryInputs,
        tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared,
    ): CorrectionHistoryProjection =
        CorrectionHistoryProjection(
            rows = inputs.segments.map { segment ->
                CorrectionHistoryRowPresentation(
                    id = segment.id,
                    segment = segment,
                    cardPresentation = CorrectionHistoryCardPresenter.cardPresentation(
                        segment = segment,
                        tokenizationCache = tokenizationCache,
                    ),
                    isPlaybackEnabled = CorrectionHistoryCardPresenter.canPlayAudio(
                        segment = segment,
                        isPlaybackAvailable = inputs.isPlaybackAvailable,
                    ),
                    isPlaying = segment.playbackState == CorrectionPlaybackState.Playing,
                    canDelete = CorrectionHistoryCardPresenter.canDelete(segment),
                )
            },
            selectedWordSelection = inputs.selectedWordSelection,
        )

    /**
     * Keeps the whole session state, so equality of these inputs follows CorrectionSessionState's
     * equality, not just the fields controlProjection reads.
     */
    fun controlInputs(state: CorrectionSessionState): ControlInputs =
        ControlInputs(
            state = state,
        )

    /**
     * Passes most session fields straight through; only isRunning and isControlDisabled are
     * derived, both from the recognition state.
     */
    fun controlProjection(inputs: ControlInputs): ExpressionControlPanelPresentation {
        val semanticState = ExpressionSpeechSemanticState.make(inputs.state.recognitionState)
        return ExpressionControlPanelPresentation.speech(
            copy = controlCopy,
            currentTranscript = inputs.state.currentTranscript,
            recognitionState = inputs.state.recognitionState,
            audioSpectrum = inputs.state.audioSpectrum,
            isSpeechActive = inputs.state.isSpeechActive,
            isRunning = semanticState.isRunning,
            isControlDisabled = semanticState.isControlDisabled,
            accessory =
                ExpressionControlPanelAccessoryPresentation.FixedButton(
                    title = "英文",
                    isEnabled = true,
                    width = 86.0,
                ),
        )
    }

    /**
     * Prompt text for the idle, listening, starting and stopping phases, built once and shared by
     * every control projection.
     */
    private val controlCopy =
        ExpressionSpeechControlCopy(
            idlePrompt = "开始语法纠错",
            listeningPrompt = "请说英语",
            startingPrompt = "语法纠错启动中",
            stoppingPrompt = "语法纠错结束中",
        )

    data class HistoryInputs(
        val segments: List<CorrectionSegment>,
        val selectedWordSelection: ExpressionWordSelection?,
        val isPlaybackAvailable: Boolean,
    )

    data class ControlInputs(
        val state: CorrectionSessionState,
    )
}
