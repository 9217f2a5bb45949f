package com.zalvoza.translator.services.tts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the CosyVoice synthesis request sent through the gateway; the reply is the audio itself.
 */
@Serializable
internal data class TTSAPIRequest(
    val model: String,
    val input: String,
    val voice: String,
    @SerialName("response_format")
    val responseFormat: String,
    @SerialName("sample_rate")
    val sampleRate: Int,
    val volume: Int,
    val speed: Double,
    val pitch: Double,
    @SerialName("language_hints")
    val languageHints: List<String>,
    @SerialName("stream_format")
    val stream: String,
)
