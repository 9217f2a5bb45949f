/*
 * Serializable snapshot of one translation phase, tagged by its kind string.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import kotlinx.serialization.Serializable

/**
 * Every field except kind defaults to null, so decoded input may omit it.
 */
@Serializable
internal data class TranslationPhasePayload(
    val kind: String,
    val processing: TranslationProcessingPayload? = null,
    val translatedText: String? = null,
    val message: String? = null,
    val audio: TranslationAudioPayload? = null,
)
