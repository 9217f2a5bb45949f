/*
 * Serializable processing state: a kind string and an optional review.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import com.zalvoza.translator.features.expression.correction.pipeline.CorrectionReviewPayload
import kotlinx.serialization.Serializable

/**
 * Review may be omitted from the input; it then decodes as null.
 */
@Serializable
data class CorrectionProcessingPayload(
    val kind: String,
    val review: CorrectionReviewPayload? = null,
)
