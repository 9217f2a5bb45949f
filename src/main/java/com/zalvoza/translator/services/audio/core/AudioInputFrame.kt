/*
 * One captured audio frame: a byte array per channel plus the stream format needed to decode them.
 */
package com.zalvoza.translator.services.audio.core

data class AudioInputFrame(
    val channelData: List<ByteArray>,
    val format: AudioStreamDescription,
)
