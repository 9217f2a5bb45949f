/*
 * Fixed lists of the languages offered for one-direction translation and of the language pairs
 * offered for bilingual translation. Both are read-only lists built once when the object first
 * initializes, and callers see entries in the order written here.
 */
package com.zalvoza.translator.features.expression.translation.language

object TranslationLanguageCatalog {
    /**
     * Ten languages, with Chinese and English first; any menu built by iterating this list shows
     * them in this order.
     */
    val supportedSingleDirectionLanguages: List<TranslationSupportedLanguage> = listOf(
        TranslationSupportedLanguage.Chinese,
        TranslationSupportedLanguage.English,
        TranslationSupportedLanguage.Japanese,
        TranslationSupportedLanguage.Korean,
        TranslationSupportedLanguage.French,
        TranslationSupportedLanguage.German,
        TranslationSupportedLanguage.Spanish,
        TranslationSupportedLanguage.Italian,
        TranslationSupportedLanguage.Russian,
        TranslationSupportedLanguage.Portuguese,
    )

    /**
     * Five pairs, each with Chinese first and a different second language. Chinese with Spanish,
     * Italian, Russian or Portuguese has no pair here, although those languages appear in the
     * single-direction list.
     */
    val supportedBilingualPairs: List<TranslationBilingualPair> = listOf(
        TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.English,
        ),
        TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.Japanese,
        ),
        TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.Korean,
        ),
        TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.French,
        ),
        TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.German,
        ),
    )
}
