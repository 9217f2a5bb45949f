/*
 * Holds the ASR connection settings and builds the streaming websocket URL from them.
 */
package com.zalvoza.translator.services.asr

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

data class ASRClientConfiguration(
    val apiKey: String,
    val model: String,
    val language: String? = null,
    val endpoint: String,
    val enableServerVAD: Boolean = true,
    val vadThreshold: Double = 0.4,
    val vadSilenceDurationMS: Int = 800
) {
    fun withVADSilenceDurationMS(value: Int): ASRClientConfiguration =
        copy(vadSilenceDurationMS = value)

    val websocketURL: String
        get() {
            // Any query already on the endpoint is dropped; for example, endpoint "host/path?x=1"
            // with model "a b" gives "host/path?model=a+b".
            val streamingEndpoint = endpoint.substringBefore("?")
            return "$streamingEndpoint?model=${URLEncoder.encode(model, StandardCharsets.UTF_8.name())}"
        }
}
