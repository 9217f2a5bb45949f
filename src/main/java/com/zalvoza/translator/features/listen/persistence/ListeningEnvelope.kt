/*
 * Models a serialized envelope holding a type tag, an undecoded JSON payload, a trace_id and an
 * optional error.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Null defaults let absent keys decode without failing.
 */
@Serializable
internal data class ListeningEnvelope(
    val type: String? = null,
    val data: JsonElement? = null,
    @SerialName("trace_id") val traceId: String? = null,
    val error: ListeningEnvelopeError? = null,
)
