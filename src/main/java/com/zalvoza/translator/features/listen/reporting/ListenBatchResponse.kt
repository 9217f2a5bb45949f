/*
 * Models a serializable listen batch reply whose JSON key trace_id maps to traceId.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so replies that omit any key still decode.
 */
@Serializable
internal data class ListenBatchResponse(
    val type: String? = null,
    @SerialName("trace_id")
    val traceId: String? = null,
    val data: ListenBatchData? = null,
    val error: ListenError? = null
)
