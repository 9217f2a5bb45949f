/*
 * Pairs a correction review with the exact text to speak for it, under an id.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload

data class PendingCorrectionTTSInput(
    val id: String,
    val review: CorrectionReviewPayload,
    val spokenText: String
)
