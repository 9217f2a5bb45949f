/*
 * Runs a streaming OPUS decode over a JieliOpusStreamManaging, which by default wraps the SDK's
 * OpusManager. One lock guards the manager and the three flags, so callbacks and calls from
 * different threads see one consistent lifecycle. start creates the manager lazily and opens a
 * stream whose PCM chunks and errors go to the caller's callbacks. writeOpus feeds blocks only
 * while that stream is open, and stop closes it. After release every method returns at once, and
 * start can no longer reopen it.
 */
package com.zalvoza.translator.services.audio.jieli

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.exceptions.OpusException
import com.jieli.jl_audio_decode.opus.OpusManager

class JieliOpusStreamDecoder(
    private val managerFactory: () -> JieliOpusStreamManaging = {
        JieliSdkOpusStreamManager(OpusManager())
    }
) : JieliOpusDecoding {
    private val lock = Any()
    private var manager: JieliOpusStreamManaging? = null
    private var isStarted = false
    private var isStopped = false
    private var isReleased = false

    override fun start(
        onPcm: (ByteArray) -> Unit,
        onError: (String) -> Unit
    ) {
        synchronized(lock) {
            // Returns if released or already running. After stop, start may run again and reuses
            // the same manager.
            if (isReleased || isStarted && !isStopped) return
            val decoder = try {
                // Only OpusException is turned into onError. Any other exception from the factory
                // reaches the caller, with no flags changed.
                manager ?: managerFactory().also { manager = it }
            } catch (throwable: OpusException) {
                onError("杰理 OPUS 解码器初始化失败: ${throwable.message ?: throwable}")
                return
            }
            // The flags are set before the stream opens, so stop and release treat it as running
            // even if the SDK reports an error at once.
            isStarted = true
            isStopped = false
            decoder.startDecodeStream(object : OnDecodeStreamCallback {
                override fun onStart() = Unit

                override fun onDecodeStream(data: ByteArray?) {
                    // Null chunks are dropped, so onPcm only ever gets a non-null array.
                    onPcm(data ?: return)
                }

                override fun onComplete(path: String?) = Unit

                override fun onError(code: Int, message: String?) {
                    // With no SDK message, the numeric code goes into the text so it still
                    // appears.
                    onError(message ?: "杰理 OPUS 解码失败: $code")
                }
            })
        }
    }

    override fun writeOpus(block: ByteArray) {
        synchronized(lock) {
            val decoder = manager ?: return
            // Also asks the manager whether its stream is active, so blocks written before the SDK
            // stream is open, or after it ends, are dropped.
            if (isReleased || isStopped || !decoder.isDecodeStream) return
            decoder.writeAudioStream(block)
        }
    }

    override fun stop() {
        synchronized(lock) {
            val decoder = manager ?: return
            if (isReleased || isStopped) return
            isStopped = true
            decoder.stopDecodeStream()
        }
    }

    // The SDK stream is stopped first only if it was started and not already stopped. Then the
    // manager is released.
    override fun release() {
        synchronized(lock) {
            if (isReleased) return
            val decoder = manager
            // Taken before the flags are overwritten below, since setting isStopped would
            // otherwise hide that a stream was running.
            val shouldStop = isStarted && !isStopped
            isReleased = true
            isStopped = true
            decoder?.apply {
                if (shouldStop) stopDecodeStream()
                release()
            }
            // With the manager cleared, later writeOpus and stop calls return at their first
            // check.
            manager = null
        }
    }
}
