/*
 * Turns a translation session state into display values for two screen areas: the history list and
 * the speech control panel. Each area takes two steps: an inputs function picks out the values
 * that area reads, and a projection function maps those inputs to a presentation. Both paths pass
 * the recognition state through ExpressionSpeechSemanticState.make to get the playback, running
 * and disabled flags. The object has no mutable state; its only stored value is the fixed prompt
 * copy.
 */
package com.zalvoza.translator.features.expression.translation.screen

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanelAccessoryPresentation
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanelPresentation
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionSpeechControlCopy
import com.zalvoza.translator.features.expression.shell.speech.ExpressionSpeechSemanticState
import com.zalvoza.translator.features.expression.translation.components.TranslationHistoryCardPresenter
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration
import com.zalvoza.translator.features.expression.translation.session.TranslationPlaybackState
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSessionState
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache

internal object TranslationExpressionProjectionFactory {
    /**
     * Holds exactly what historyProjection reads, so data class equality compares the segment list
     * element by element, the selection and the playback flag.
     */
    data class HistoryInputs(
        val segments: List<TranslationSegment>,
        val selectedWordSelection: ExpressionWordSelection?,
        val isPlaybackAvailable: Boolean
    )

    /**
     * Unlike HistoryInputs, this keeps the whole session state, so its equality compares every
     * field of that state along with the language configuration.
     */
    data class ControlInputs(
        val state: TranslationSessionState,
        val effectiveLanguageConfiguration: TranslationLanguageConfiguration
    )

    /**
     * Fixed prompt text for the idle, listening, starting and stopping phases, shared by every
     * control projection.
     */
    private val controlCopy = ExpressionSpeechControlCopy(
        idlePrompt = "开始实时翻译",
        listeningPrompt = "请说话",
        startingPrompt = "实时翻译启动中",
        stoppingPrompt = "实时翻译结束中"
    )

    fun historyInputs(
        state: TranslationSessionState,
        selectedWordSelection: ExpressionWordSelection?
    ): HistoryInputs {
        /**
         * Reduces the recognition state to the one flag the history rows need; the segment list is
         * passed on as is.
         */
        val semanticState = ExpressionSpeechSemanticState.make(state.recognitionState)
        return HistoryInputs(
            segments = state.segments,
            selectedWordSelection = selectedWordSelection,
            isPlaybackAvailable = semanticState.isPlaybackAvailable
        )
    }

    /**
     * Builds one row per segment, in segment order; an empty segment list gives no rows but still
     * carries the selection. The tokenization cache defaults to the shared instance and can be
     * swapped for another.
     */
    fun historyProjection(
        inputs: HistoryInputs,
        tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared
    ): TranslationHistoryProjection {
        return TranslationHistoryProjection(
            rows = inputs.segments.map { segment ->
                TranslationHistoryRowPresentation(
                    id = segment.id,
                    segment = segment,
                    cardPresentation = TranslationHistoryCardPresenter.cardPresentation(
                        segment = segment,
                        tokenizationCache = tokenizationCache
                    ),
                    languageTagPresentation = TranslationHistoryCardPresenter.languageTagPresentation(segment),
                    isPlaybackEnabled = TranslationHistoryCardPresenter.canPlayAudio(
                        segment = segment,
                        isPlaybackAvailable = inputs.isPlaybackAvailable
                    ),
                    isPlaying = segment.playbackState == TranslationPlaybackState.Playing,
                    canDelete = TranslationHistoryCardPresenter.canDelete(segment)
                )
            },
            selectedWordSelection = inputs.selectedWordSelection
        )
    }

    /**
     * Does no transformation; the caller supplies the effective language configuration instead of
     * it being read from the state.
     */
    fun controlInputs(
        state: TranslationSessionState,
        effectiveLanguageConfiguration: TranslationLanguageConfiguration
    ): ControlInputs {
        return ControlInputs(
            state = state,
            effectiveLanguageConfiguration = effectiveLanguageConfiguration
        )
    }

    fun controlProjection(inputs: ControlInputs): ExpressionControlPanelPresentation {
        val state = inputs.state
        // Derived again here because ControlInputs stores the raw state rather than flags.
        val semanticState = ExpressionSpeechSemanticState.make(state.recognitionState)
        return ExpressionControlPanelPresentation.speech(
            copy = controlCopy,
            currentTranscript = state.currentTranscript,
            recognitionState = state.recognitionState,
            audioSpectrum = state.audioSpectrum,
            isSpeechActive = state.isSpeechActive,
            isRunning = semanticState.isRunning,
            isControlDisabled = semanticState.isControlDisabled,
            accessory = translationControlPanelAccessory(
                configuration = inputs.effectiveLanguageConfiguration,
                isEnabled = !semanticState.isControlDisabled
            )
        )
    }

    /**
     * isEnabled defaults to true for callers that show the accessory outside a running session.
     */
    fun translationControlPanelAccessory(
        configuration: TranslationLanguageConfiguration,
        isEnabled: Boolean = true
    ): ExpressionControlPanelAccessoryPresentation {
        // This when has no else branch, so a new configuration subtype must be handled here before
        // the code compiles.
        return when (configuration) {
            is TranslationLanguageConfiguration.SingleDirection -> ExpressionControlPanelAccessoryPresentation.Button(
                leadingText = "自动识别",
                iconAssetName = "arrow-right",
                trailingText = configuration.target.displayName,
                isEnabled = isEnabled
            )

            is TranslationLanguageConfiguration.Bilingual -> ExpressionControlPanelAccessoryPresentation.Button(
                leadingText = configuration.pair.first.displayName,
                iconAssetName = "arrow-left-arrow-right",
                trailingText = configuration.pair.second.displayName,
                isEnabled = isEnabled
            )
        }
    }

}
