/*
 * Sample encodings a frame's bytes may use, each decoded by the spectrum analyzer.
 */
package com.zalvoza.translator.services.audio.core

enum class AudioSampleFormat {
    Float32,
    Pcm16,
}
