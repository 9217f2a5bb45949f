/*
 * Turns a spectrum snapshot into one height per bar for a waveform. When speech is inactive, or
 * the bands, displayOrder or emphasis list is empty, every bar sits at minimumHeight. Otherwise
 * displayOrder and emphasis are cycled by bar index to choose each bar's band and weight.
 */
package com.zalvoza.translator.shared.audio.ui

import com.zalvoza.translator.services.audio.core.AudioSpectrumSnapshot

object AudioWaveformHeightMapper {
    data class Configuration(
        val barCount: Int,
        val minimumHeight: Double,
        val maximumHeight: Double,
        val displayOrder: List<Int>,
        val emphasis: List<Double>
    ) {
        val idleHeights: List<Double>
            get() = List(barCount) { minimumHeight }
    }

    fun map(
        spectrum: AudioSpectrumSnapshot,
        isSpeechActive: Boolean,
        configuration: Configuration
    ): List<Double> {
        if (!isSpeechActive) {
            return configuration.idleHeights
        }

        val bands = spectrum.normalizedBands
        if (
            bands.isEmpty() ||
            configuration.displayOrder.isEmpty() ||
            configuration.emphasis.isEmpty()
        ) {
            return configuration.idleHeights
        }

        val range = configuration.maximumHeight - configuration.minimumHeight
        // Height is minimum plus magnitude times range times weight, then clamped; for example,
        // minimum 4, maximum 20, magnitude 0.5 and weight 1.5 give 4 + 12 = 16.
        return List(configuration.barCount) { index ->
            val orderValue = configuration.displayOrder[index % configuration.displayOrder.size]
            // floorMod keeps negative order values in range, so with 5 bands an order value of -1
            // maps to band 4.
            val magnitude = bands[floorMod(orderValue, bands.size)]
            val weight = configuration.emphasis[index % configuration.emphasis.size]
            (configuration.minimumHeight + magnitude * range * weight)
                .coerceIn(configuration.minimumHeight, configuration.maximumHeight)
        }
    }

    private fun floorMod(value: Int, divisor: Int): Int {
        return ((value % divisor) + divisor) % divisor
    }
}
