/*
 * A sealed hierarchy of translation segment phases, whose accessors read display text, playable
 * audio and error text from the current phase. Translated text is available only in AwaitingTTS,
 * TTSFailed, Completed, or an interruption that left AwaitingTTS.
 */
package com.zalvoza.translator.features.expression.translation.session

/**
 * 翻译片段所处的阶段；除 Processing 外均为终态。
 */
sealed class TranslationSegmentPhase {
    data class Processing(val state: TranslationSegmentProcessing) : TranslationSegmentPhase()
    data class MTFailed(val message: String?) : TranslationSegmentPhase()
    data class ModerationFailed(val message: String?) : TranslationSegmentPhase()
    data class TTSFailed(
        val translatedText: String,
        val message: String?
    ) : TranslationSegmentPhase()

    data class Completed(
        val translatedText: String,
        val audio: TranslationAudioAsset
    ) : TranslationSegmentPhase()
    /**
     * Keeps the processing state it stopped in, so text that was already translated stays
     * displayable.
     */
    data class Interrupted(val from: TranslationSegmentProcessing) : TranslationSegmentPhase()

    data object Blocked : TranslationSegmentPhase()

    data object UnsupportedLanguage : TranslationSegmentPhase()

    fun isTerminal(): Boolean = this !is Processing

    fun getTranslatedTextForDisplay(): String? {
        // There is no else branch, so adding a phase forces a decision here.
        return when (this) {
            is Processing -> (state as? TranslationSegmentProcessing.AwaitingTTS)?.translatedText
            is TTSFailed -> translatedText
            is Completed -> translatedText
            is Interrupted -> (from as? TranslationSegmentProcessing.AwaitingTTS)?.translatedText
            is MTFailed,
            is ModerationFailed,
            Blocked,
            UnsupportedLanguage -> null
        }
    }

    /**
     * TTSFailed keeps its text but still yields null here; only Completed has audio.
     */
    fun getPlayableAudio(): TranslationAudioAsset? {
        return (this as? Completed)?.audio
    }

    /**
     * Blocked and UnsupportedLanguage have no message, so they fall to null.
     */
    fun getErrorMessage(): String? {
        return when (this) {
            is MTFailed -> message
            is ModerationFailed -> message
            is TTSFailed -> message
            else -> null
        }
    }
}
