/*
 * Holds per-band levels whose list length always equals the sanitized band count, with each level
 * clamped into 0 to 1; equality and hashing use only those levels.
 */
package com.zalvoza.translator.services.audio.core

import kotlin.math.max

class AudioSpectrumSnapshot(
    normalizedBands: List<Double>,
    bandCount: Int = BAND_COUNT,
) {
    /**
     * Extra values are cut, missing ones padded with 0.0, then each is clamped; for example, [1.5,
     * -0.2] with 4 bands becomes [1.0, 0.0, 0.0, 0.0].
     */
    val normalizedBands: List<Double> = normalizedBands
        .take(sanitizedBandCount(bandCount))
        .plus(List(max(0, sanitizedBandCount(bandCount) - normalizedBands.take(sanitizedBandCount(bandCount)).size)) { 0.0 })
        .map { value -> value.coerceIn(0.0, 1.0) }

    override fun equals(other: Any?): Boolean =
        other is AudioSpectrumSnapshot && normalizedBands == other.normalizedBands

    override fun hashCode(): Int = normalizedBands.hashCode()

    override fun toString(): String = "AudioSpectrumSnapshot(normalizedBands=$normalizedBands)"

    companion object {
        const val BAND_COUNT = 4

        /**
         * Shared all-zero snapshot for the default four bands.
         */
        val idle: AudioSpectrumSnapshot = AudioSpectrumSnapshot(List(BAND_COUNT) { 0.0 }, BAND_COUNT)

        fun idle(bandCount: Int): AudioSpectrumSnapshot =
            AudioSpectrumSnapshot(List(sanitizedBandCount(bandCount)) { 0.0 }, bandCount)

        private fun sanitizedBandCount(bandCount: Int): Int = max(1, bandCount)
    }
}
