/*
 * Serializable processing detail: a required kind string and optional translated text defaulting
 * to null.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class TranslationProcessingPayload(
    val kind: String,
    val translatedText: String? = null,
)
