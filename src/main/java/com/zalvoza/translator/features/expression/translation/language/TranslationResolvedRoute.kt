/*
 * Value holding a resolved route: the source language code, an optional MT source language string
 * and the target language.
 */
package com.zalvoza.translator.features.expression.translation.language

data class TranslationResolvedRoute(
    val sourceLanguageCode: String,
    val mtSourceLanguage: String?,
    val target: TranslationSupportedLanguage,
)
