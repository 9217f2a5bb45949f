/*
 * Result of routing a detected language: either a usable route or the rejected code.
 */
package com.zalvoza.translator.features.expression.translation.language

sealed class TranslationLanguageRouteResolution {
    data class Matched(
        val route: TranslationResolvedRoute,
    ) : TranslationLanguageRouteResolution()

    /**
     * Holds the code that failed to route.
     */
    data class Unmatched(
        val detectedLanguage: String,
    ) : TranslationLanguageRouteResolution()
}
