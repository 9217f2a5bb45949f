/*
 * Decodes a server's transcription-failure message and turns its error into an
 * ASRTranscriptionFailure for one item.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TranscriptionFailedPayload(
    @SerialName("item_id") val itemID: String? = null,
    val error: ErrorDescriptor
) {
    @Serializable
    data class ErrorDescriptor(
        val message: String,
        val type: String? = null,
        val code: String? = null,
        val param: String? = null
    )

    /**
     * Uses the caller's itemID argument rather than the decoded itemID property, which may be
     * null, and copies the four error fields into ASRServerError with a null final argument.
     */
    fun makeFailure(itemID: String): ASRTranscriptionFailure {
        return ASRTranscriptionFailure(
            itemID,
            ASRServerError(
                error.message,
                error.type,
                error.code,
                error.param,
                null
            )
        )
    }
}
