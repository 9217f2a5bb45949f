/*
 * Wraps a mono 16-bit PCM buffer in an AudioInputFrame with a fixed 16 kHz, single-channel Pcm16
 * format. The class and adapt are open, so a subclass can change the wrapping.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioSampleFormat
import com.zalvoza.translator.services.audio.core.AudioStreamDescription

open class JieliPcmFrameAdapter {
    /**
     * The buffer becomes the only channel, with no length checks. For example, 640 bytes is 320
     * samples, which is 20 ms at 16 kHz.
     */
    open fun adapt(pcm16Mono: ByteArray): AudioInputFrame {
        return AudioInputFrame(
            channelData = listOf(pcm16Mono),
            format = AudioStreamDescription(
                sampleRate = SAMPLE_RATE.toDouble(),
                channelCount = CHANNEL_COUNT,
                sampleFormat = AudioSampleFormat.Pcm16
            )
        )
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL_COUNT = 1
    }
}
