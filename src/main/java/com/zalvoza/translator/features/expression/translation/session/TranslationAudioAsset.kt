/*
 * Pairs a file path with an optional byte size and an optional duration in seconds.
 */
package com.zalvoza.translator.features.expression.translation.session

data class TranslationAudioAsset(
    val path: String,
    val fileSizeBytes: Long?,
    val durationSeconds: Double?
)
