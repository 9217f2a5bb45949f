/*
 * Persistence boundary for the selection state; both calls suspend, and loading returns a sealed
 * result.
 */
package com.zalvoza.translator.features.expression.translation.language

interface TranslationLanguageSettingsStore {
    suspend fun save(selectionState: TranslationLanguageSelectionState)

    suspend fun loadResult(): TranslationLanguageSettingsLoadResult
}
