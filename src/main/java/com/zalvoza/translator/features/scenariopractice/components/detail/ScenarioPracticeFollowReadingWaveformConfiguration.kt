package com.zalvoza.translator.features.scenariopractice.components.detail

import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper

/**
 * Must equal spectrumBandCount below and the length of both bar lists.
 */
const val scenarioPracticeFollowReadingSpectrumBandCount = 12
val scenarioPracticeFollowReadingWaveformConfiguration =
    AudioWaveformHeightMapper.Configuration(
        spectrumBandCount = 12,
        baseHeightDp = 8.0,
        maxHeightDp = 32.0,
        barDisplayBandIndices = listOf(11, 9, 7, 5, 3, 1, 0, 2, 4, 6, 8, 10),
        barEnvelopeMultipliers = listOf(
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
