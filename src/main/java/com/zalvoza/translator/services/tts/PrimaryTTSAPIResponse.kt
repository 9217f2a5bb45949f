/*
 * Holds a decoded text-to-speech reply; every field is nullable with a null default, so absent
 * JSON keys decode as null.
 */
package com.zalvoza.translator.services.tts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PrimaryTTSAPIResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: String? = null,
    val usage: Usage? = null
) {
    /**
     * Reads its count from the JSON key text_words.
     */
    @Serializable
    data class Usage(
        @SerialName("text_words") val textWords: Int? = null
    )
}
