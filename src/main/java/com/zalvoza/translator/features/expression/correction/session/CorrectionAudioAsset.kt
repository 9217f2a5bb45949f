/*
 * Describes an audio file by its path, with byte size and duration in seconds left null when
 * unknown.
 */
package com.zalvoza.translator.features.expression.correction.session

data class CorrectionAudioAsset(
    val path: String,
    val fileSizeBytes: Long?,
    val durationSeconds: Double?
)
