/*
 * Serializable form of one correction segment: its order, source text, phase, playback state as a
 * string, optional debug JSON and creation time.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CorrectionSegmentPayload(
    val id: String,
    val orderIndex: Int,
    val sourceText: String,
    val phase: CorrectionPhasePayload,
    val playbackState: String,
    val debugInfo: JsonElement? = null,
    val createdAtEpochMillis: Long,
)
