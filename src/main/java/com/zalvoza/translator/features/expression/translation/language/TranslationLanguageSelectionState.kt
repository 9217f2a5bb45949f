/*
 * Holds the active language configuration together with a remembered bilingual pair and a
 * remembered single-direction target, so each mode keeps its own last choice. The class is marked
 * for kotlinx serialization.
 */
package com.zalvoza.translator.features.expression.translation.language

import kotlinx.serialization.Serializable

@Serializable
data class TranslationLanguageSelectionState(
    val effectiveConfiguration: TranslationLanguageConfiguration,
    val rememberedBilingualPair: TranslationBilingualPair = defaultBilingualPair,
    val rememberedSingleDirectionTarget: TranslationSupportedLanguage = defaultSingleDirectionTarget,
) {
    /**
     * One-argument calls resolve here rather than to the primary constructor, because Kotlin
     * prefers the overload that uses no default arguments. The active mode's value is taken from
     * the configuration, and the other mode gets its default: a SingleDirection target X remembers
     * X plus the Chinese–English pair.
     */
    constructor(
        effectiveConfiguration: TranslationLanguageConfiguration,
    ) : this(
        effectiveConfiguration = effectiveConfiguration,
        rememberedBilingualPair = when (effectiveConfiguration) {
            is TranslationLanguageConfiguration.Bilingual -> effectiveConfiguration.pair
            is TranslationLanguageConfiguration.SingleDirection -> defaultBilingualPair
        },
        rememberedSingleDirectionTarget = when (effectiveConfiguration) {
            is TranslationLanguageConfiguration.SingleDirection -> effectiveConfiguration.target
            is TranslationLanguageConfiguration.Bilingual -> defaultSingleDirectionTarget
        },
    )

    companion object {
        // Used as the remembered pair whenever the state is built from a single-direction
        // configuration.
        private val defaultBilingualPair = TranslationBilingualPair(
            first = TranslationSupportedLanguage.Chinese,
            second = TranslationSupportedLanguage.English,
        )
        private val defaultSingleDirectionTarget = TranslationSupportedLanguage.English
        // Built through the secondary constructor, so its remembered pair is the default bilingual
        // configuration's own pair.
        val default = TranslationLanguageSelectionState(TranslationLanguageConfiguration.defaultBilingual)
    }
}
