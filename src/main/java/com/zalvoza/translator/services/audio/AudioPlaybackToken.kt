/*
 * Identifies one playback run; each default-constructed token gets a fresh random UUID string.
 */
package com.zalvoza.translator.services.audio

import java.util.UUID

data class AudioPlaybackToken(
    val id: String = UUID.randomUUID().toString()
)
