/*
 * Serializable response wrapper carrying a type tag, optional trace id, and either data or a
 * business error.
 */
package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextbookEnvelope<T>(
    val type: String,
    @SerialName("trace_id") val traceId: String? = null,
    val data: T? = null,
    val error: TextbookBusinessError? = null
)
