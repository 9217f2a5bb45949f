package com.zalvoza.translator.features.expression.shell.speech

import com.zalvoza.translator.shared.audio.ui.AudioWaveformHeightMapper

internal const val expressionSpeechSpectrumBandCount = 4

/**
 * displayOrder and emphasis each have four entries, matching
 * expressionSpeechSpectrumBandCount. All weights are equal.
 */
internal val expressionSpeechWaveformConfiguration = AudioWaveformHeightMapper.Configuration(
    expressionSpeechSpectrumBandCount,
    minimumHeight = 4.0,
    maximumHeight = 20.0,
    displayOrder = listOf(2, 0, 1, 3),
    emphasis = List(expressionSpeechSpectrumBandCount) { 1.0 }
)
