/*
 * Contract for streaming OPUS decoding: start with callbacks, write blocks, stop, release.
 */
package com.zalvoza.translator.services.audio.jieli

interface JieliOpusDecoding {
    fun start(
        onPcm: (ByteArray) -> Unit,
        onError: (String) -> Unit
    )

    fun writeOpus(block: ByteArray)

    fun stop()

    fun release()
}
