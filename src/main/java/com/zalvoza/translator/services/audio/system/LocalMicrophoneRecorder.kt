package com.zalvoza.translator.services.audio.system

/**
 * The phone's microphone as float samples. readFrame gives one block per channel, or null when no
 * block is ready yet.
 */
interface LocalMicrophoneRecorder {
    val sampleRate: Double
    val channelCount: Int

    fun start()

    fun readFrame(): List<FloatArray>?

    fun stop()

    fun release()
}
