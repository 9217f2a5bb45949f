/*
 * Brings recognized and source text to one comparable form: lowercase, typographic apostrophes,
 * quotes and dashes mapped to ASCII, whitespace collapsed. Empty input is returned unchanged.
 */
package com.zalvoza.translator.features.scenariopractice.session

internal object ScenarioPracticeFollowReadingTextNormalizer {
    fun normalizeText(text: String): String {
        if (text.isEmpty()) return text
        // Lowercase and map typographic apostrophes, quotes and dashes to their ASCII forms
        val normalized = text
            .replace('\u2026', '.')
            .replace("\u2026", "...")
            .lowercase()
            .map {
                when (it) {
                    in apostropheVariants -> '\''
                    in doubleQuoteVariants -> '"'
                    in dashVariants -> '-'
                    else -> it
                }
            }
            .joinToString("")

        // Runs of whitespace become one space and the ends are trimmed, so "  Don’t  go " gives
        // "don't go" and whitespace-only text becomes empty.
        return normalized
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    private val apostropheVariants = setOf('\u2018', '\u2019', '\u201B', '\uFF07')
    private val doubleQuoteVariants = setOf('\u201C', '\u201D', '\u201E', '\u201F', '\uFF02')
    private val dashVariants = setOf('\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2212', '\uFE58', '\uFF0D')
}
