/*
 * Holds sample rate, channel count and sample format, with the format defaulting to Float32.
 */
package com.zalvoza.translator.services.audio.core

data class AudioStreamDescription(
    val sampleRate: Double,
    val channelCount: Int,
    val sampleFormat: AudioSampleFormat = AudioSampleFormat.Float32,
)
