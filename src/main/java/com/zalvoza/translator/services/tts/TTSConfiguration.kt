/*
 * Immutable text-to-speech request settings, with defaults for everything except the API key,
 * model and endpoint.
 */
package com.zalvoza.translator.services.tts

data class TTSConfiguration(
    val apiKey: String,
    val model: String,
    val endpoint: String,
    val voice: String = "longxing_v3",
    val responseFormat: String = "wav",
    val sampleRate: Int = 24000,
    val volume: Int = 100,
    val speed: Double = 1.0,
    val pitchRate: Double = 1.0,
    val streamFormat: String = "audio",
    val timeoutInterval: Double = 10.0,
    val maxRetryCount: Int = 1
) {
    /**
     * Always reads responseFormat, so the two never differ.
     */
    val outputFormat: String
        get() = responseFormat
}
