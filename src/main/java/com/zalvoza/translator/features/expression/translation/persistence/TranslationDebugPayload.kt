/*
 * Serializable bundle of optional translation diagnostics: per-stage latencies, TTS audio duration
 * and size, and failure stage and message, each defaulting to null.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class TranslationDebugPayload(
    val mtLatencyMS: Int? = null,
    val moderationLatencyMS: Int? = null,
    val ttsLatencyMS: Int? = null,
    val ttsAudioDurationSeconds: Double? = null,
    val ttsAudioFileSizeBytes: Long? = null,
    val failureStage: String? = null,
    val failureMessage: String? = null,
)
