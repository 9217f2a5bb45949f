/*
 * Decodes a serialized server error, with "event_id" feeding eventID, and converts it into an
 * ASRServerError.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class ServerErrorPayload(
    @SerialName("event_id") val eventID: String? = null,
    val error: ErrorDescriptor
) {
    /**
     * Only message is required; absent type, code or param decode as null.
     */
    @Serializable
    data class ErrorDescriptor(
        val message: String,
        val type: String? = null,
        val code: String? = null,
        val param: String? = null
    )

    /**
     * The event id goes last, after the descriptor fields.
     */
    fun makeError(): ASRServerError =
        ASRServerError(error.message, error.type, error.code, error.param, eventID)
}
