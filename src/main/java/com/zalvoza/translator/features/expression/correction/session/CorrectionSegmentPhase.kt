/*
 * Models the display state of one correction segment as a sealed hierarchy with one in-flight
 * variant, Processing, and five terminal variants. Processing wraps a sub-stage. The derived
 * properties pull the review, corrected text, message, audio and error text from whichever variant
 * holds them. Callers can therefore render any phase without matching on it. A review becomes
 * visible once correction has returned, which includes waiting for TTS and being interrupted at
 * that stage.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload

/**
 * 段落展示领域模型：阻止、处理中、播放失败、完成、纠错失败、中断六种状态。
 *
 * - 纠正生命周期 [Processing] / [CorrectionFailed]
 * - 音频生命周期 [Completed] / [TTSFailed]
 * - 中断 [Interrupted] 保留中断时所处的处理子阶段
 */
sealed class CorrectionSegmentPhase {
    /** 终态,不携带数据。 */
    data object Blocked : CorrectionSegmentPhase()

    /** 处理中,具体子阶段由 [state] 给出。 */
    data class Processing(val state: CorrectionSegmentProcessing) : CorrectionSegmentPhase()

    /** 终态:纠正结果已到,TTS 失败;保留 review 与错误文本。 */
    data class TTSFailed(val review: CorrectionReviewPayload, val message: String?) : CorrectionSegmentPhase()

    /** 终态:纠正结果与可播放音频。 */
    data class Completed(val review: CorrectionReviewPayload, val audio: CorrectionAudioAsset) : CorrectionSegmentPhase()

    /** 终态:纠正失败,仅携带错误文本。 */
    data class CorrectionFailed(val message: String?) : CorrectionSegmentPhase()

    /** 终态:处理被中断,[from] 保留中断时所处的处理子阶段。 */
    data class Interrupted(val from: CorrectionSegmentProcessing) : CorrectionSegmentPhase()

    /**
     * Only Processing is non-terminal, so Blocked and Interrupted count as finished, and so does
     * any variant added later.
     */
    val isTerminal: Boolean get() = this !is Processing

    /**
     * 可展示的 review。处于 AwaitingTTS 的 [Processing] / [Interrupted] 也返回其 review;
     * 无 review 的分支返回 null。
     */
    val reviewForDisplay: CorrectionReviewPayload?
        get() = when (this) {
            is Processing -> when (state) {
                // Correction has not returned yet, so there is no review to show; the Interrupted
                // branch below follows the same rule.
                CorrectionSegmentProcessing.AwaitingCorrection -> null
                is CorrectionSegmentProcessing.AwaitingTTS -> state.review
            }
            is TTSFailed -> review
            is Completed -> review
            is Interrupted -> when (from) {
                CorrectionSegmentProcessing.AwaitingCorrection -> null
                is CorrectionSegmentProcessing.AwaitingTTS -> from.review
            }
            is CorrectionFailed, Blocked -> null
        }

    /** review 存在时展示其纠正后的句子。 */
    val correctedTextForDisplay: String? get() = reviewForDisplay?.normalizedCorrectedSentence

    /** review 存在时展示其附带的 message。 */
    val messageForDisplay: String? get() = reviewForDisplay?.normalizedMessage

    /**
     * TTSFailed keeps its review but yields null here, so audio is playable only after Completed.
     */
    val playableAudio: CorrectionAudioAsset? get() = (this as? Completed)?.audio

    /** 失败阶段携带的错误文本。 */
    val errorMessage: String?
        get() = when (this) {
            is CorrectionFailed -> message
            is TTSFailed -> message
            // Blocked is terminal but carries no text, so it reports no error.
            Blocked -> null
            is Completed, is Processing, is Interrupted -> null
        }
}
