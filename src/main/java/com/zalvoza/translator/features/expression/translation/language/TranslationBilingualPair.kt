/*
 * Pairs two supported languages as one serializable value, the form used for the catalog's
 * bilingual pairs.
 */
package com.zalvoza.translator.features.expression.translation.language

import kotlinx.serialization.Serializable

@Serializable
data class TranslationBilingualPair(
    val first: TranslationSupportedLanguage,
    val second: TranslationSupportedLanguage,
)
