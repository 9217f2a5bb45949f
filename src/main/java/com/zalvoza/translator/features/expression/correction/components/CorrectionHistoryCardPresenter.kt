/*
 * Turns a CorrectionSegment into card view data and answers whether the card may play audio or be
 * deleted. cardPresentation picks the content case from the segment phase and drops the source
 * text for blocked segments. It tokenizes both the source and the corrected text through the given
 * cache, which defaults to the shared instance.
 */
package com.zalvoza.translator.features.expression.correction.components

import com.zalvoza.translator.features.expression.correction.session.CorrectionSegment
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentPhase
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache
import com.zalvoza.translator.shared.text.TokenizedTextPresentation

object CorrectionHistoryCardPresenter {
    const val processingStatusText = "语法纠错中"
    const val interruptedStatusText = "语法纠错已终止"
    const val failedStatusText = "语法纠错异常请重新输入"
    const val blockedStatusText = "请使用文明友善的用语哦"

    fun cardPresentation(
        segment: CorrectionSegment,
        tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared
    ): CorrectionHistoryCardPresentation {
        return CorrectionHistoryCardPresentation(
            sourceText = if (segment.phase == CorrectionSegmentPhase.Blocked) {
                null
            } else {
                segment.sourceText.displayText(tokenizationCache)
            },
            content = when (val phase = segment.phase) {
                is CorrectionSegmentPhase.Processing ->
                    CorrectionHistoryCardPresentation.Content.Processing(processingStatusText)
                is CorrectionSegmentPhase.Completed -> CorrectionHistoryCardPresentation.Content.Ready(
                    message = segment.messageForDisplay,
                    correctedSentence = segment.correctedSentenceForDisplay?.displayText(tokenizationCache)
                )
                is CorrectionSegmentPhase.CorrectionFailed,
                is CorrectionSegmentPhase.TTSFailed -> CorrectionHistoryCardPresentation.Content.Failed(failedStatusText)
                // Blocked is matched by equality rather than by type, unlike the other phases.
                CorrectionSegmentPhase.Blocked -> CorrectionHistoryCardPresentation.Content.Blocked(blockedStatusText)
                is CorrectionSegmentPhase.Interrupted -> CorrectionHistoryCardPresentation.Content.Interrupted(interruptedStatusText)
            },
            createdAt = segment.createdAt
        )
    }

    /**
     * Both conditions must hold; for example, a segment with audio still returns false while
     * playback is unavailable.
     */
    fun canPlayAudio(
        segment: CorrectionSegment,
        isPlaybackAvailable: Boolean
    ): Boolean = isPlaybackAvailable && segment.playableAudio != null

    fun canDelete(segment: CorrectionSegment): Boolean = segment.canDelete

    private const val englishLanguageCode = "en"

    /**
     * The language code is fixed to English here, so source and corrected text are both tokenized
     * as English whatever they contain.
     */
    private fun String.displayText(
        tokenizationCache: HistoryTextTokenizationCache
    ): TokenizedTextPresentation {
        return tokenizationCache.presentation(this, englishLanguageCode)
    }
}
