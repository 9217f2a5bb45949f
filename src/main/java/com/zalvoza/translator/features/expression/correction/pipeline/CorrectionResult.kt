/*
 * Output of a correction call: an id paired with its review payload.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

data class CorrectionResult(
    val id: String,
    val review: CorrectionReviewPayload
)
