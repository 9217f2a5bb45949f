/*
 * Serializable holder of optional latency, audio-size and failure details for one correction;
 * every field defaults to null, so input lacking any field still decodes.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import kotlinx.serialization.Serializable

@Serializable
data class CorrectionDebugPayload(
    val correctionLatencyMS: Int? = null,
    val ttsLatencyMS: Int? = null,
    val ttsAudioDurationSeconds: Double? = null,
    val ttsAudioFileSizeBytes: Long? = null,
    val failureStage: String? = null,
    val failureMessage: String? = null,
)
