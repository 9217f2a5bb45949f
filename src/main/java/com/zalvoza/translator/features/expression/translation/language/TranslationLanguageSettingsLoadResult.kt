/*
 * Outcome of a settings load; NotFound and Corrupted are separate, data-free cases, so callers can
 * branch on each.
 */
package com.zalvoza.translator.features.expression.translation.language

sealed class TranslationLanguageSettingsLoadResult {

    data class Loaded(
        val selectionState: TranslationLanguageSelectionState,
    ) : TranslationLanguageSettingsLoadResult()

    data object NotFound : TranslationLanguageSettingsLoadResult()

    data object Corrupted : TranslationLanguageSettingsLoadResult()
}
