/*
 * kotlinx.serialization data classes model a nested text-to-speech request body: the outer wrapper
 * holds the request parameters, which in turn hold the audio settings, and @SerialName maps
 * camelCase properties to snake_case JSON keys.
 */
package com.zalvoza.translator.services.tts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializes as one JSON object whose fields all sit under "req_params".
 */
@Serializable
internal data class PrimaryTTSAPIRequest(
    @SerialName("req_params")
    val requestParameters: RequestParameters
) {
    
    /**
     * Every field is a required constructor parameter, so a request must always name the text,
     * speaker and language.
     */
    @Serializable
    data class RequestParameters(
        val text: String,
        val speaker: String,
        @SerialName("audio_params")
        val audioParameters: AudioParameters,
        @SerialName("explicit_language")
        val explicitLanguage: String
    )
    
    /**
     * The three numeric settings are plain Ints and are encoded unchanged.
     */
    @Serializable
    data class AudioParameters(
        val format: String,
        @SerialName("sample_rate")
        val sampleRate: Int,
        @SerialName("loudness_rate")
        val loudnessRate: Int,
        @SerialName("speech_rate")
        val speechRate: Int
    )
}
