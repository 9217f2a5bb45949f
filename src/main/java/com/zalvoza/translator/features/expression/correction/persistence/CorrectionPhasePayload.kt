/*
 * Serializable record of one correction phase: a kind string plus optional processing, review,
 * message and audio parts.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import kotlinx.serialization.Serializable

/**
 * Null defaults let the decoded input omit any part except kind.
 */
@Serializable
data class CorrectionPhasePayload(
    val kind: String,
    val processing: CorrectionProcessingPayload? = null,
    val review: CorrectionReviewPayload? = null,
    val message: String? = null,
    val audio: CorrectionAudioPayload? = null,
)
