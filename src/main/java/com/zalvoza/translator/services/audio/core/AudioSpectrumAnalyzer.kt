/*
 * Turns one audio frame into a few normalized frequency-band levels. analyze decodes the first
 * channel's little-endian bytes to floats and keeps at most analysisSampleCount samples. It
 * computes a DFT magnitude for each bin up to the lower of the frequency bound and Nyquist, and
 * keeps the peak magnitude per equal-width band. Bands are then weighted, divided by their sum and
 * raised to the compression exponent. Any input it cannot analyze yields an all-zero idle
 * snapshot.
 */
package com.zalvoza.translator.services.audio.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AudioSpectrumAnalyzer(
    bandCount: Int = AudioSpectrumSnapshot.BAND_COUNT,
    private val analyzedFrequencyUpperBound: Double = 4_000.0,
    private val analysisSampleCount: Int = 1_024,
    bandWeights: List<Double> = listOf(0.20, 0.90, 1.06, 1.22),
    private val dynamicRangeCompressionExponent: Double = 0.5,
) : AudioSpectrumAnalyzing {
    /**
     * A band count below 1 is raised to 1, so band width and indexing stay defined.
     */
    private val bandCount = max(1, bandCount)
    /**
     * Weights beyond the band count are dropped; missing ones are padded with 1.0 where the
     * weights are applied.
     */
    private val bandWeights = bandWeights.take(max(1, bandCount))

    override fun analyze(frame: AudioInputFrame): AudioSpectrumSnapshot {
        // Only the first channel is analyzed; a frame with no channels yields the idle snapshot.
        val data = frame.channelData.firstOrNull() ?: return AudioSpectrumSnapshot.idle(bandCount)
        val samples = decodeSamples(data, frame.format.sampleFormat)

        if (samples.isEmpty()) {
            return AudioSpectrumSnapshot.idle(bandCount)
        }

        val selectedSamples = samples.take(analysisSampleCount)
        // Fewer than two samples per band, for example under 8 samples for 4 bands, gives the idle
        // snapshot.
        if (selectedSamples.size < bandCount * 2) {
            return AudioSpectrumSnapshot.idle(bandCount)
        }

        val effectiveSampleRate = frame.format.sampleRate
        // Capped at Nyquist, half the sample rate: at 6000 Hz the default 4000 Hz bound becomes
        // 3000 Hz.
        val analyzedUpperBound = min(analyzedFrequencyUpperBound, effectiveSampleRate / 2.0)
        // A zero or negative sample rate makes the bound non-positive and returns idle.
        if (analyzedUpperBound <= 0.0) {
            return AudioSpectrumSnapshot.idle(bandCount)
        }

        val sampleCount = selectedSamples.size
        // Highest bin at or below the bound; for example, 1024 samples at 16000 Hz with a 4000 Hz
        // bound give bin 256. At least one bin is analyzed.
        val maxBin = max(1, ((sampleCount * analyzedUpperBound) / effectiveSampleRate).toInt())
        // Bands split the range from 0 to the bound evenly: 1000 Hz each for 4 bands over 4000 Hz.
        val bandwidthPerBand = analyzedUpperBound / bandCount.toDouble()
        val rawBandEnergy = MutableList(bandCount) { 0.0 }

        // Bin 0, the DC offset, is skipped. Each magnitude is a direct sum over all samples, so
        // this loop costs about maxBin times sampleCount operations.
        for (frequencyBin in 1..maxBin) {
            val frequency = (frequencyBin * effectiveSampleRate) / sampleCount.toDouble()
            // Maps a bin to its band, and the top bin, which lands exactly on the bound, is
            // clamped into the last band. For example, bin 64 at 16000 Hz over 1024 samples is
            // 1000 Hz, which is index 1.
            val bandIndex = min((frequency / bandwidthPerBand.coerceAtLeast(Double.MIN_VALUE)).toInt(), bandCount - 1)
            val magnitude = magnitudeForFrequencyBin(frequencyBin, selectedSamples, sampleCount)
            // A band keeps its strongest bin, not the sum of its bins.
            rawBandEnergy[bandIndex] = max(rawBandEnergy[bandIndex], magnitude)
        }

        // With the default weights, the lowest band is damped to 0.20 of its energy.
        val weightedEnergy = rawBandEnergy
            .zip(bandWeights + List(max(0, bandCount - bandWeights.size)) { 1.0 }) { energy, weight ->
                energy * weight
            }
        val totalEnergy = weightedEnergy.sum()
        // A zero total, such as from silence, would divide by zero, so idle is returned.
        if (totalEnergy <= 0.0) {
            return AudioSpectrumSnapshot.idle(bandCount)
        }

        // Each band becomes its share of the total raised to the exponent; with 0.5, a 0.25 share
        // becomes 0.5, which lifts quiet bands.
        return AudioSpectrumSnapshot(
            normalizedBands = weightedEnergy.map { value ->
                (value / totalEnergy).pow(dynamicRangeCompressionExponent)
            },
            bandCount = bandCount,
        )
    }

    private fun decodeSamples(data: ByteArray, sampleFormat: AudioSampleFormat): List<Float> {
        if (data.isEmpty()) {
            return emptyList()
        }
        return when (sampleFormat) {
            AudioSampleFormat.Float32 -> decodeFloatSamples(data)
            AudioSampleFormat.Pcm16 -> decodePcm16Samples(data)
        }
    }

    private fun decodeFloatSamples(data: ByteArray): List<Float> {
        // A byte count not divisible by 4 is rejected whole, yielding no samples and so idle.
        if (data.size % Float.SIZE_BYTES != 0) {
            return emptyList()
        }

        // Bytes are read as little-endian, and each read advances the buffer by 4 bytes.
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        return List(data.size / Float.SIZE_BYTES) {
            buffer.float
        }
    }

    private fun decodePcm16Samples(data: ByteArray): List<Float> {
        if (data.size % Short.SIZE_BYTES != 0) {
            return emptyList()
        }

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        return List(data.size / Short.SIZE_BYTES) {
            buffer.short.toFloatSample()
        }
    }

    /**
     * Divides by 32767 so that 32767 maps to 1.0; -32768 would land just past -1, so it is pinned
     * to -1.
     */
    private fun Short.toFloatSample(): Float =
        if (toInt() == Short.MIN_VALUE.toInt()) -1f else this / Short.MAX_VALUE.toFloat()

    // Magnitude of a single DFT bin over the given samples.
    private fun magnitudeForFrequencyBin(
        frequencyBin: Int,
        samples: List<Float>,
        sampleCount: Int,
    ): Double {
        // Radians advanced per sample: bin k completes k cycles across the sample window.
        val angularStep = (2.0 * Math.PI * frequencyBin) / sampleCount
        var real = 0.0
        var imaginary = 0.0

        samples.forEachIndexed { sampleIndex, sample ->
            val phase = angularStep * sampleIndex
            real += sample * cos(phase)
            imaginary -= sample * sin(phase)
        }

        // The magnitude is unnormalized; its scale does not matter because analyze divides by the
        // band total.
        return sqrt((real * real) + (imaginary * imaginary))
    }
}
