package com.zalvoza.translator.services.mt

import kotlinx.serialization.Serializable

/**
 * Error body of the form `{ error: { message } }`.
 */
@Serializable
internal data class MTAPIErrorResponse(
    val error: ErrorPayload,
) {
    /**
     * Both fields lack defaults, so decoding fails if either is missing.
     */
    @Serializable
    data class ErrorPayload(
        val message: String,
    )
}
