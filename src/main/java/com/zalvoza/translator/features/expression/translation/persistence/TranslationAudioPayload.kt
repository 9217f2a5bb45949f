/*
 * Serializable value holding an audio file path, with size in bytes and duration in seconds that
 * may be null.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import kotlinx.serialization.Serializable

@Serializable
data class TranslationAudioPayload(
    val path: String,
    val fileSizeBytes: Long?,
    val durationSeconds: Double?,
)
