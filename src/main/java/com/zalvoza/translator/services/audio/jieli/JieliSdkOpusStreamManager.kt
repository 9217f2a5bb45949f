/*
 * Adapts an OpusManager to the JieliOpusStreamManaging interface, forwarding the decode-stream
 * state, starting with a callback, writing audio blocks, stopping and releasing straight to the
 * wrapped manager, with no added state or checks.
 */
package com.zalvoza.translator.services.audio.jieli

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.opus.OpusManager

internal class JieliSdkOpusStreamManager(
    private val manager: OpusManager,
) : JieliOpusStreamManaging {
    override val isDecodeStream: Boolean
        get() = manager.isDecodeStream

    override fun startDecodeStream(callback: OnDecodeStreamCallback) {
        manager.startDecodeStream(callback)
    }

    override fun writeAudioStream(block: ByteArray) {
        manager.writeAudioStream(block)
    }

    override fun stopDecodeStream() {
        manager.stopDecodeStream()
    }

    override fun release() {
        manager.release()
    }
}
