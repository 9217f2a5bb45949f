/*
 * Carries a language tag's leading text, with an optional icon asset and trailing text.
 */
package com.zalvoza.translator.features.expression.translation.components

data class TranslationLanguageTagPresentation(
    val leadingText: String,
    val iconAssetName: String? = null,
    val trailingText: String? = null,
)
