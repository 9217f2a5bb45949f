/*
 * Bundles a supported language with its canonical code and a separate mtSourceCode string.
 */
package com.zalvoza.translator.features.expression.translation.language

data class TranslationNormalizedLiveLanguage(
    val canonicalLanguage: TranslationSupportedLanguage,
    val canonicalCode: String,
    val mtSourceCode: String,
)
