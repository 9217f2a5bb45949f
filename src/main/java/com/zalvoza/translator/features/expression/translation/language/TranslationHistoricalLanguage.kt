/*
 * Holds a normalized stored language code with its resolved display name and short label.
 */
package com.zalvoza.translator.features.expression.translation.language

data class TranslationHistoricalLanguage(
    val storedCode: String,
    val displayName: String,
    val shortLabel: String,
)
