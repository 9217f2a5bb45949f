/*
 * Identifies a playback context; two are equal only when scope and generation both match.
 */
package com.zalvoza.translator.services.audio

data class AudioPlaybackContext(
    val scope: AudioPlaybackContextScope,
    val generation: Long,
)
