/*
 * Turns one audio frame into 16 kHz mono little-endian 16-bit PCM bytes. Input that is already
 * Pcm16, 16 kHz and mono passes through unchanged. Any other input must be Float32 and goes
 * through four steps in order: decode, downmix by averaging, linear resampling, then PCM16
 * encoding. Invalid input throws a PCM16kAudioConverterError case, and the class keeps no state
 * between calls.
 */
package com.zalvoza.translator.services.audio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.roundToInt

class PCM16kAudioConverter {
    fun convert(frame: AudioInputFrame): ByteArray {
        if (frame.format.channelCount <= 0) {
            throw PCM16kAudioConverterError.InvalidChannelCount
        }
        if (frame.format.sampleRate <= 0) {
            throw PCM16kAudioConverterError.ConversionFailed
        }

        // Only this exact format skips conversion; Pcm16 at any other rate or channel count
        // reaches decodeChannels and fails there.
        if (
            frame.format.sampleFormat == AudioSampleFormat.Pcm16 &&
            frame.format.sampleRate == TARGET_SAMPLE_RATE &&
            frame.format.channelCount == 1
        ) {
            if (frame.channelData.size != 1) {
                throw PCM16kAudioConverterError.InvalidPayload
            }
            return frame.channelData.single()
        }

        val decoded = decodeChannels(frame)
        val mono = downmix(decoded)
        val resampled = resample(
            samples = mono,
            sourceSampleRate = frame.format.sampleRate,
            targetSampleRate = TARGET_SAMPLE_RATE,
        )
        return encodePcm16(resampled)
    }

    private fun decodeChannels(frame: AudioInputFrame): List<FloatArray> {
        if (frame.format.sampleFormat != AudioSampleFormat.Float32) {
            throw PCM16kAudioConverterError.ConversionFailed
        }
        // Each declared channel needs its own byte array, and all arrays must share one length
        // that is a multiple of 4 bytes.
        if (frame.channelData.size != frame.format.channelCount || frame.channelData.isEmpty()) {
            throw PCM16kAudioConverterError.InvalidPayload
        }

        val firstChannelSize = frame.channelData.first().size
        if (firstChannelSize % 4 != 0) {
            throw PCM16kAudioConverterError.InvalidPayload
        }
        if (frame.channelData.any { it.size != firstChannelSize }) {
            throw PCM16kAudioConverterError.InvalidPayload
        }

        return frame.channelData.map { channel ->
            val buffer = ByteBuffer.wrap(channel).order(ByteOrder.LITTLE_ENDIAN)
            FloatArray(channel.size / 4) {
                buffer.float
            }
        }
    }

    /**
     * Averages the channels sample by sample, summing in Double, so 0.5 and -0.1 give 0.2; this
     * relies on decodeChannels having rejected empty lists and unequal lengths.
     */
    private fun downmix(channels: List<FloatArray>): FloatArray {
        val frameCount = channels.first().size
        return FloatArray(frameCount) { index ->
            channels.sumOf { it[index].toDouble() }.div(channels.size).toFloat()
        }
    }

    // Linear interpolation between neighbouring source samples.
    private fun resample(samples: FloatArray, sourceSampleRate: Double, targetSampleRate: Double): FloatArray {
        if (samples.isEmpty()) return FloatArray(0)

        // Output length scales by the rate ratio and never drops below one, so 480 samples at 48
        // kHz give 160, and 100 samples at 44.1 kHz give 36 (36.28 rounded).
        val outputSize = max(1, (samples.size * targetSampleRate / sourceSampleRate).roundToInt())
        if (samples.size == 1 || outputSize == 1) {
            return FloatArray(outputSize) { samples.first() }
        }

        val ratio = sourceSampleRate / targetSampleRate
        return FloatArray(outputSize) { index ->
            val sourcePosition = index * ratio
            // Clamping keeps end positions inside the array; at the last sample upper equals
            // lower, so that value repeats.
            val lowerIndex = sourcePosition.toInt().coerceAtMost(samples.lastIndex)
            val upperIndex = (lowerIndex + 1).coerceAtMost(samples.lastIndex)
            val fraction = sourcePosition - lowerIndex
            (samples[lowerIndex] + (samples[upperIndex] - samples[lowerIndex]) * fraction).toFloat()
        }
    }

    private fun encodePcm16(samples: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { sample ->
            buffer.putShort(toPcm16(sample))
        }
        return buffer.array()
    }

    private fun toPcm16(sample: Float): Short {
        val clamped = sample.coerceIn(-1f, 1f)
        // Negative full scale maps to -32768 and positive samples scale by 32767, so 1.0 gives
        // 32767 and 0.5 gives 16384 (16383.5 rounded).
        return if (clamped <= -1f) {
            Short.MIN_VALUE
        } else {
            (clamped * Short.MAX_VALUE).roundToInt().toShort()
        }
    }

    companion object {
        const val TARGET_SAMPLE_RATE = 16_000.0
    }
}
