/*
 * Wraps the SDK OPUS stream operations so JieliOpusStreamDecoder's factory can supply another
 * implementation.
 */
package com.zalvoza.translator.services.audio.jieli

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback

interface JieliOpusStreamManaging {
    val isDecodeStream: Boolean
    fun startDecodeStream(callback: OnDecodeStreamCallback)
    fun writeAudioStream(block: ByteArray)
    fun stopDecodeStream()
    fun release()
}
