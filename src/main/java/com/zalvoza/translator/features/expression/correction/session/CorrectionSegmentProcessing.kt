/*
 * These are the sub-stages shared by Processing and Interrupted, so an interruption records
 * whether the correction review had already arrived.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload

/**
 * [CorrectionSegmentPhase.Processing] 的 in-flight 子阶段:等待纠正,或纠正结果已到、等待 TTS。
 */
sealed class CorrectionSegmentProcessing {
    data object AwaitingCorrection : CorrectionSegmentProcessing()
    /**
     * The review is held here so it can be shown before any audio exists.
     */
    data class AwaitingTTS(val review: CorrectionReviewPayload) : CorrectionSegmentProcessing()
}
