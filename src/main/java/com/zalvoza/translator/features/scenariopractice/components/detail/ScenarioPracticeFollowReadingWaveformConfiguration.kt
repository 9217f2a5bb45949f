/*
 * Sets up the follow reading waveform as twelve bars with heights between 8.0 and 32.0 and equal
 * emphasis for every band.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper

/**
 * Must equal barCount below and the length of both bar lists.
 */
const val scenarioPracticeFollowReadingSpectrumBandCount = 12
val scenarioPracticeFollowReadingWaveformConfiguration =
    AudioWaveformHeightMapper.Configuration(
        barCount = scenarioPracticeFollowReadingSpectrumBandCount,
        minimumHeight = 8.0,
        maximumHeight = 32.0,
        displayOrder = listOf(11, 9, 7, 5, 3, 1, 0, 2, 4, 6, 8, 10),
        emphasis = listOf(
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0,
            1.0
        )
    )
