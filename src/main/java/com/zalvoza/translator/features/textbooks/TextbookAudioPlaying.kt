/*
 * Player contract: play a URL and report events through the callback, with stop, pause and resume
 * controls.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookAudioPlaying {
    /**
     * Null by default, so players without a cache need not override it.
     */
    val cache: TextbookAudioCaching? get() = null

    fun play(url: String, onEvent: (TextbookAudioEvent) -> Unit)

    fun stop()

    /**
     * Unless overridden, this and release both just call stop().
     */
    fun stopForReplacement() {
        stop()
    }

    fun pause()

    fun resume()

    fun release() {
        stop()
    }
}
