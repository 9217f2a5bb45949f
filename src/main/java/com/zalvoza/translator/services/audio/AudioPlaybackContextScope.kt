/*
 * Wraps a raw string naming a playback scope; equality compares that string.
 */
package com.zalvoza.translator.services.audio

data class AudioPlaybackContextScope(val rawValue: String)
