/*
 * Holds mutable, nullable diagnostics for a translation segment: latency per stage, TTS audio
 * duration and size, and where and why it failed.
 */
package com.zalvoza.translator.features.expression.translation.session

data class TranslationSegmentDebugInfo(
    var mtLatencyMS: Int? = null,
    var moderationLatencyMS: Int? = null,
    var ttsLatencyMS: Int? = null,
    var ttsAudioDurationSeconds: Double? = null,
    var ttsAudioFileSizeBytes: Long? = null,
    var failureStage: TranslationSegmentFailureStage? = null,
    var failureMessage: String? = null
)
