/*
 * Models the user's choice of translation languages as either a bilingual pair or a single target
 * language. It is a sealed hierarchy that kotlinx serialization encodes polymorphically, and each
 * variant's SerialName tags its encoded form.
 */
package com.zalvoza.translator.features.expression.translation.language

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class TranslationLanguageConfiguration {
    @SerialName("bilingual")
    @Serializable
    data class Bilingual(val pair: TranslationBilingualPair) : TranslationLanguageConfiguration()

    @SerialName("singleDirection")
    @Serializable
    data class SingleDirection(val target: TranslationSupportedLanguage) : TranslationLanguageConfiguration()

    /**
     * The defaults are Chinese with English for bilingual mode and English as the single-direction
     * target.
     */
    companion object {
        val defaultBilingual: TranslationLanguageConfiguration = Bilingual(
            pair = TranslationBilingualPair(
                TranslationSupportedLanguage.Chinese,
                TranslationSupportedLanguage.English,
            ),
        )
        val defaultSingleDirection: TranslationLanguageConfiguration = SingleDirection(TranslationSupportedLanguage.English)
    }
}
