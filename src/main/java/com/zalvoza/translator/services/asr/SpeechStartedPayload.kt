/*
 * Carries a speech-started event's audio start offset in milliseconds and an item_id, which
 * becomes null when absent.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class SpeechStartedPayload(
    @SerialName("audio_start_ms") val audioStartMS: Int,
    @SerialName("item_id") val itemID: String? = null,
)
