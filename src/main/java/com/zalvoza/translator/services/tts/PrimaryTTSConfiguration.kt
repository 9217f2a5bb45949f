/*
 * Groups text-to-speech settings; only the key, endpoint, resource ID and default speaker must be
 * given, the rest have defaults.
 */
package com.zalvoza.translator.services.tts

data class PrimaryTTSConfiguration(
    val apiKey: String,
    val endpoint: String,
    val resourceID: String,
    val defaultSpeaker: String,
    val outputFormat: String = "mp3",
    val sampleRate: Int = 24_000,
    val loudnessRate: Int = 100,
    val timeoutInterval: Double = 10.0,
    val maxRetryCount: Int = 1,
)
