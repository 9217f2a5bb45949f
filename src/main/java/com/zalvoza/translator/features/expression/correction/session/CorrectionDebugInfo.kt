/*
 * Mutable record of correction and TTS latencies, TTS audio size and length, and failure details;
 * every field starts null.
 */
package com.zalvoza.translator.features.expression.correction.session

data class CorrectionDebugInfo(
    var correctionLatencyMS: Int? = null,
    var ttsLatencyMS: Int? = null,
    var ttsAudioDurationSeconds: Double? = null,
    var ttsAudioFileSizeBytes: Long? = null,
    var failureStage: CorrectionFailureStage? = null,
    var failureMessage: String? = null
)
