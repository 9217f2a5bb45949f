/*
 * Carries a speech-stopped event's audio end offset in milliseconds and an item_id, which becomes
 * null when absent.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class SpeechStoppedPayload(
    @SerialName("audio_end_ms") val audioEndMS: Int,
    @SerialName("item_id") val itemID: String? = null,
)
