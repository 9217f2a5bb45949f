/*
 * Response envelope holding a type, a trace_id, and optional batch data and error.
 */
package com.zalvoza.translator.features.textbooks.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let any absent key decode without failing.
 */
@Serializable
data class TextbookBatchResponse(
    val type: String? = null,
    @SerialName("trace_id")
    val traceId: String? = null,
    val data: TextbookBatchData? = null,
    val error: TextbookError? = null,
)
