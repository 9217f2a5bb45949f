/*
 * Converts a TranslationSegment into the view data for its history card. cardPresentation picks
 * the source text and one Content variant from the segment's phase, and languageTagPresentation
 * builds the language labels and arrow icon. Both texts are tokenized through a
 * HistoryTextTokenizationCache, which is the shared one unless the caller passes another. The
 * object holds no state of its own.
 */
package com.zalvoza.translator.features.expression.translation.components

import com.zalvoza.translator.features.expression.translation.language.TranslationHistoricalLanguageResolver
import com.zalvoza.translator.features.expression.translation.session.TranslationLanguageDisplayStyle
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentPhase
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentProcessing
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache
import com.zalvoza.translator.shared.text.TokenizedTextPresentation
import java.util.Locale

internal object TranslationHistoryCardPresenter {
    /**
     * These fixed status strings replace the translation on cards that are not ready; each
     * non-ready Content variant carries one of them.
     */
    const val processingStatusText: String = "实时翻译中"

    const val failedStatusText: String = "实时翻译异常请重新输入"

    const val blockedStatusText: String = "这句不适合为您翻译，请说其他句子"

    const val interruptedStatusText: String = "实时翻译已终止"

    const val unsupportedLanguageStatusText: String = "该语种暂不在翻译范围"

    fun cardPresentation(
        segment: TranslationSegment,
        tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared,
    ): TranslationHistoryCardPresentation {
        // Blocked segments never show their source text.
        val sourceText =
            if (segment.phase == TranslationSegmentPhase.Blocked) {
                null
            } else {
                displayText(
                    text = segment.sourceText,
                    languageCode = segment.sourceLanguage,
                    tokenizationCache = tokenizationCache,
                )
            }
        // The when is an expression with no else branch, so it must cover every phase, and a new
        // phase will not compile until it is mapped here. MT, moderation and TTS failures all
        // produce the same Failed card with one shared text.
        val content = when (val phase = segment.phase) {
            is TranslationSegmentPhase.Processing -> TranslationHistoryCardPresentation.Content.Processing(processingStatusText)
            is TranslationSegmentPhase.Completed -> TranslationHistoryCardPresentation.Content.Ready(
                displayText(
                    text = phase.translatedText,
                    languageCode = segment.targetLanguage,
                    tokenizationCache = tokenizationCache,
                ),
            )
            is TranslationSegmentPhase.MTFailed,
            is TranslationSegmentPhase.ModerationFailed,
            is TranslationSegmentPhase.TTSFailed,
            -> TranslationHistoryCardPresentation.Content.Failed(failedStatusText)
            TranslationSegmentPhase.Blocked -> {
                TranslationHistoryCardPresentation.Content.Blocked(blockedStatusText)
            }
            is TranslationSegmentPhase.Interrupted -> {
                TranslationHistoryCardPresentation.Content.Interrupted(interruptedStatusText)
            }
            TranslationSegmentPhase.UnsupportedLanguage -> {
                TranslationHistoryCardPresentation.Content.Unsupported(unsupportedLanguageStatusText)
            }
        }
        return TranslationHistoryCardPresentation(
            sourceText = sourceText,
            content = content,
            createdAt = segment.createdAt,
        )
    }

    /**
     * The bidirectional style is checked first, so it shows both short labels with a two-way arrow
     * even while the segment is still processing.
     */
    fun languageTagPresentation(segment: TranslationSegment): TranslationLanguageTagPresentation {
        if (segment.languageDisplayStyle == TranslationLanguageDisplayStyle.Bidirectional) {
            return TranslationLanguageTagPresentation(
                leadingText = shortLabel(segment.displaySourceLanguage),
                iconAssetName = "arrow-left-arrow-right",
                trailingText = shortLabel(segment.displayTargetLanguage),
            )
        }
        // Only the processing state equal to AwaitingMT shows the recognising text, with no icon
        // or target label. Every other processing state falls through to the one-way tag.
        if (segment.phase == TranslationSegmentPhase.Processing(TranslationSegmentProcessing.AwaitingMT)) {
            return TranslationLanguageTagPresentation(leadingText = "识别中...")
        }
        val sourceLanguage =
            if (segment.translatedTextForDisplay != null && segment.sourceLanguage != "und") {
                shortLabel(segment.displaySourceLanguage)
            } else {
                "自动识别"
            }
        return TranslationLanguageTagPresentation(
            leadingText = sourceLanguage,
            iconAssetName = "arrow-right",
            trailingText = shortLabel(segment.displayTargetLanguage),
        )
    }

    /**
     * Playback needs both the caller's availability flag and a non-null playableAudio on the
     * segment.
     */
    fun canPlayAudio(
        segment: TranslationSegment,
        isPlaybackAvailable: Boolean,
    ): Boolean = isPlaybackAvailable && segment.playableAudio != null

    fun canDelete(segment: TranslationSegment): Boolean = segment.canDelete

    /**
     * Uses the resolver's short label when it knows the code. Otherwise it uppercases the code
     * with Locale.ROOT so the result does not depend on the device locale; for example, an
     * unresolved "xx" becomes "XX".
     */
    private fun shortLabel(languageCode: String): String = TranslationHistoricalLanguageResolver.resolve(languageCode)?.shortLabel
        ?: languageCode.uppercase(Locale.ROOT)

    /**
     * Passes the text with its own language code, so source and translated text are each tokenized
     * for their own language.
     */
    private fun displayText(
        text: String,
        languageCode: String,
        tokenizationCache: HistoryTextTokenizationCache,
    ): TokenizedTextPresentation = tokenizationCache.presentation(
        forText = text,
        languageCode = languageCode,
    )
}
