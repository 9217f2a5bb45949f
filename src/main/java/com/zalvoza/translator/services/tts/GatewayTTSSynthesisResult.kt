/*
 * Pairs a speech synthesis with an optional autoarkTraceID, visible only within this module.
 */
package com.zalvoza.translator.services.tts

internal data class GatewayTTSSynthesisResult(
    val synthesis: TTSSynthesis,
    val autoarkTraceID: String?
)
