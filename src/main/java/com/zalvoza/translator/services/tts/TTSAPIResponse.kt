/*
 * Models a text-to-speech API reply for kotlinx.serialization, where every field defaults to null,
 * so JSON missing keys still decodes.
 */
package com.zalvoza.translator.services.tts

import kotlinx.serialization.Serializable

@Serializable
internal data class TTSAPIResponse(
    val output: Output? = null,
    val usage: Usage? = null,
    val message: String? = null
) {
    /**
     * Reach the audio URL through output?.audio?.url.
     */
    @Serializable
    data class Output(
        val audio: Audio? = null
    )

    @Serializable
    data class Audio(
        val url: String? = null
    )

    @Serializable
    data class Usage(
        val characters: Int? = null
    )
}
