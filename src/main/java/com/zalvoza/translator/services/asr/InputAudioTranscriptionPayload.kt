/*
 * Serializable JSON payload holding a nullable language for input audio transcription.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.Serializable

@Serializable
internal data class InputAudioTranscriptionPayload(
    val language: String?,
)
