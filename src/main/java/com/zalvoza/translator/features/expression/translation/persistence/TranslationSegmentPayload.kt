/*
 * Holds one translation segment as a kotlinx-serializable record, with its phase nested as its own
 * payload type and its playback state and display style kept as plain strings.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only debugInfo has a default, so stored data without it still decodes as null, while every other
 * field must be present.
 */
@Serializable
internal data class TranslationSegmentPayload(
    val id: String,
    val orderIndex: Int,
    val sourceText: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val displaySourceLanguage: String,
    val displayTargetLanguage: String,
    val languageDisplayStyle: String,
    val phase: TranslationPhasePayload,
    val playbackState: String,
    val debugInfo: JsonElement? = null,
    val createdAtEpochMillis: Long,
)
