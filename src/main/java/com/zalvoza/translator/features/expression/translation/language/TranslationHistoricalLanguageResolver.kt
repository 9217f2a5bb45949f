/*
 * Turns a stored language code into display labels, returning null when the code is blank or
 * cannot be resolved.
 */
package com.zalvoza.translator.features.expression.translation.language

object TranslationHistoricalLanguageResolver {
    fun resolve(storedCode: String): TranslationHistoricalLanguage? {
        // Trimming and lowercasing first means " EN " is looked up as "en"; a code that is blank
        // after trimming returns null before any lookup.
        val normalized = storedCode.trim().lowercase().ifEmpty { return null }
        // "und", the standard tag for an undetermined language, is answered here with a fixed
        // auto-detect label for both fields.
        if (normalized == "und") {
            return TranslationHistoricalLanguage(
                storedCode = normalized,
                displayName = "自动识别",
                shortLabel = "自动识别",
            )
        }

        // The normalized code, not the raw input, is kept as storedCode in the result.
        val language = TranslationSupportedLanguage.resolve(normalized) ?: return null
        return TranslationHistoricalLanguage(
            storedCode = normalized,
            displayName = language.displayName,
            shortLabel = language.shortLabel,
        )
    }
}
