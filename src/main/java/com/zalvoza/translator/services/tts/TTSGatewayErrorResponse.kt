/*
 * Serializable gateway error body, where the error and its message may be absent.
 */
package com.zalvoza.translator.services.tts

import kotlinx.serialization.Serializable

@Serializable
internal data class TTSGatewayErrorResponse(
    val error: ErrorDetail? = null
) {
    @Serializable
    data class ErrorDetail(val message: String? = null)
}
