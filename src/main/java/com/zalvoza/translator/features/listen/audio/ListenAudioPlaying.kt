/*
 * Contract for a player of local audio files that starts at a given position and reports
 * completion, duration changes and errors through settable callbacks.
 */
package com.zalvoza.translator.features.listen.audio

import java.io.File

interface ListenAudioPlaying {
    val hasPlayableInstance: Boolean
    var onFinished: (() -> Unit)?
    var onDurationChanged: ((Long) -> Unit)?
    var onError: ((Throwable) -> Unit)?

    fun play(file: File, positionMillis: Long = 0L, autoPlay: Boolean)

    fun pause()

    fun resume()

    fun stop()

    fun release()

    fun positionMillis(): Long
}
