/*
 * Maps a language code detected during live translation to a translation route under the current
 * language configuration. The string overload of route first calls normalizeLiveDetection, which
 * trims and lowercases the code and looks it up in a table of direct codes, then in a few aliases.
 * The result pairs a canonical language with the code sent as the MT source. The configuration
 * then picks the target: single-direction setups always match, while bilingual setups match only a
 * language in the pair and translate into the other one. Any code that is not recognised ends as
 * Unmatched, holding a lowercase code.
 */
package com.zalvoza.translator.features.expression.translation.language

object TranslationLanguageResolver {
    /**
     * Keys are lowercase because lookups use the trimmed, lowercased input. A code found here is
     * used unchanged as the MT source code.
     */
    private val directLiveLanguages = mapOf(
        "zh" to TranslationSupportedLanguage.Chinese,
        "en" to TranslationSupportedLanguage.English,
        "ja" to TranslationSupportedLanguage.Japanese,
        "ko" to TranslationSupportedLanguage.Korean,
        "vi" to TranslationSupportedLanguage.Vietnamese,
        "th" to TranslationSupportedLanguage.Thai,
        "id" to TranslationSupportedLanguage.Indonesian,
        "ms" to TranslationSupportedLanguage.Malay,
        "hi" to TranslationSupportedLanguage.Hindi,
        "ar" to TranslationSupportedLanguage.Arabic,
        "fr" to TranslationSupportedLanguage.French,
        "de" to TranslationSupportedLanguage.German,
        "es" to TranslationSupportedLanguage.Spanish,
        "pt" to TranslationSupportedLanguage.Portuguese,
        "ru" to TranslationSupportedLanguage.Russian,
        "it" to TranslationSupportedLanguage.Italian,
        "nl" to TranslationSupportedLanguage.Dutch,
        "sv" to TranslationSupportedLanguage.Swedish,
        "da" to TranslationSupportedLanguage.Danish,
        "fi" to TranslationSupportedLanguage.Finnish,
        "el" to TranslationSupportedLanguage.Greek,
        "pl" to TranslationSupportedLanguage.Polish,
        "cs" to TranslationSupportedLanguage.Czech,
        "hu" to TranslationSupportedLanguage.Hungarian,
        "ro" to TranslationSupportedLanguage.Romanian,
        "bg" to TranslationSupportedLanguage.Bulgarian,
        "sk" to TranslationSupportedLanguage.Slovak,
    )

    /**
     * Yields null for both configuration kinds, so whichever mode is set, it never names a fixed
     * source language.
     */
    fun asrSourceLanguage(configuration: TranslationLanguageConfiguration): String? =
        when (configuration) {
            is TranslationLanguageConfiguration.SingleDirection -> null
            is TranslationLanguageConfiguration.Bilingual -> null
        }

    /**
     * Takes a language that is already normalized. The canonical and MT source codes carry into
     * the route as they are, and only the target depends on the configuration.
     */
    fun route(
        configuration: TranslationLanguageConfiguration,
        normalizedLanguage: TranslationNormalizedLiveLanguage,
    ): TranslationLanguageRouteResolution =
        when (configuration) {
            is TranslationLanguageConfiguration.SingleDirection ->
                TranslationLanguageRouteResolution.Matched(
                    route = TranslationResolvedRoute(
                        sourceLanguageCode = normalizedLanguage.canonicalCode,
                        mtSourceLanguage = normalizedLanguage.mtSourceCode,
                        target = configuration.target,
                    ),
                )

            is TranslationLanguageConfiguration.Bilingual -> {
                // Bilingual routing compares languages, not raw codes, so aliases such as "yue" or
                // "zh-tw" still match a Chinese side of the pair.
                val canonical = normalizedLanguage.canonicalLanguage
                when (canonical) {
                    // The detected side routes to the opposite side. For example, pair (English,
                    // Japanese) with Japanese detected gives target English. If both sides are the
                    // same language, this first branch always wins.
                    configuration.pair.first -> TranslationLanguageRouteResolution.Matched(
                        route = TranslationResolvedRoute(
                            sourceLanguageCode = normalizedLanguage.canonicalCode,
                            mtSourceLanguage = normalizedLanguage.mtSourceCode,
                            target = configuration.pair.second,
                        ),
                    )

                    // A language outside the pair falls through to Unmatched, which reports the
                    // canonical ASR code rather than the raw detection.
                    configuration.pair.second -> TranslationLanguageRouteResolution.Matched(
                        route = TranslationResolvedRoute(
                            sourceLanguageCode = normalizedLanguage.canonicalCode,
                            mtSourceLanguage = normalizedLanguage.mtSourceCode,
                            target = configuration.pair.first,
                        ),
                    )

                    else -> TranslationLanguageRouteResolution.Unmatched(
                        detectedLanguage = normalizedLanguage.canonicalCode,
                    )
                }
            }
        }

    fun normalizeLiveDetection(rawAliMTCode: String): TranslationNormalizedLiveLanguage? {
        // Trimming and lowercasing make " ZH-TW " and "zh-tw" hit the same entry. Empty or blank
        // input matches nothing and ends as null.
        val normalizedKey = rawAliMTCode.trim().lowercase()
        val direct = directLiveLanguages[normalizedKey]
        if (direct != null) {
            // For direct hits the normalized key itself becomes the MT source code, while
            // canonicalCode comes from the language's asrCode.
            return TranslationNormalizedLiveLanguage(
                canonicalLanguage = direct,
                canonicalCode = direct.asrCode,
                mtSourceCode = normalizedKey,
            )
        }

        // Detected codes whose MT source code differs from the plain language code
        return when (normalizedKey) {
            "hr", "hbs" -> TranslationNormalizedLiveLanguage(
                canonicalLanguage = TranslationSupportedLanguage.Croatian,
                canonicalCode = TranslationSupportedLanguage.Croatian.asrCode,
                mtSourceCode = "hr",
            )

            "no" -> TranslationNormalizedLiveLanguage(
                canonicalLanguage = TranslationSupportedLanguage.Norwegian,
                canonicalCode = TranslationSupportedLanguage.Norwegian.asrCode,
                mtSourceCode = "nb",
            )

            "tl", "fil" -> TranslationNormalizedLiveLanguage(
                canonicalLanguage = TranslationSupportedLanguage.Filipino,
                canonicalCode = TranslationSupportedLanguage.Filipino.asrCode,
                mtSourceCode = "tl",
            )

            "yue" -> TranslationNormalizedLiveLanguage(
                canonicalLanguage = TranslationSupportedLanguage.Chinese,
                canonicalCode = TranslationSupportedLanguage.Chinese.asrCode,
                mtSourceCode = "yue",
            )

            "zh-tw" -> TranslationNormalizedLiveLanguage(
                canonicalLanguage = TranslationSupportedLanguage.Chinese,
                canonicalCode = TranslationSupportedLanguage.Chinese.asrCode,
                mtSourceCode = "zh_tw",
            )

            else -> null
        }
    }

    fun route(
        configuration: TranslationLanguageConfiguration,
        detectedASRLanguage: String,
    ): TranslationLanguageRouteResolution {
        // Codes that are not recognised return early as Unmatched with the trimmed, lowercased
        // input, so " XX" gives "xx".
        val normalized = normalizeLiveDetection(detectedASRLanguage)
            ?: return TranslationLanguageRouteResolution.Unmatched(
                detectedLanguage = detectedASRLanguage.trim().lowercase(),
            )

        // Recognised codes continue into the configuration-based overload above.
        return route(configuration, normalized)
    }
}
