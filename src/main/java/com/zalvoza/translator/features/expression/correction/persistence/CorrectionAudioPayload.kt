/*
 * Describes a stored correction audio file: its path, plus optional size and duration in seconds.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import kotlinx.serialization.Serializable

@Serializable
data class CorrectionAudioPayload(
    val path: String,
    val fileSizeBytes: Long?,
    val durationSeconds: Double?,
)
