package com.zalvoza.translator.features.expression.shell.speech

import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper

internal const val expressionSpeechSpectrumBandCount = 4

/**
 * targetBandIndices and bandWeights each have four entries, matching
 * expressionSpeechSpectrumBandCount. All weights are equal.
 */
internal val expressionSpeechWaveformConfiguration = AudioWaveformHeightMapper.Configuration(
    expressionSpeechSpectrumBandCount,
    minimumHeightDp = 4.0,
    amplitudeScaleDp = 20.0,
    targetBandIndices = listOf(2, 0, 1, 3),
    bandWeights = List(4) { 1.0 }
)
