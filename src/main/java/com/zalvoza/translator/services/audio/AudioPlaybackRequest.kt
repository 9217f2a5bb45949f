/*
 * Immutable description of one audio playback, with an optional trace ID that defaults to null.
 */
package com.zalvoza.translator.services.audio

data class AudioPlaybackRequest(
    val context: AudioPlaybackContext,
    val itemID: String,
    val orderKey: Int,
    val filePath: String,
    val intent: AudioPlaybackIntent,
    val playbackTraceID: String? = null
)
