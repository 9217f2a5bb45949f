/*
 * Stores the translation language selection state as one JSON string under a single DataStore
 * preferences key. Loading takes the first preferences snapshot, reads the string and decodes it,
 * returning Loaded, NotFound or Corrupted. Saving encodes the state and writes it in one edit.
 */
package com.zalvoza.translator.features.expression.translation.language

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class TranslationLanguageDataStoreSettingsStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
    private val json: Json = Json {
        /**
         * Stored JSON with fields the state class lacks still decodes instead of being reported as
         * corrupted.
         */
        ignoreUnknownKeys = true
    },
) : TranslationLanguageSettingsStore {
    private val preferencesKey: Preferences.Key<String> = stringPreferencesKey(key)

    override suspend fun loadResult(): TranslationLanguageSettingsLoadResult {
        val preferences = try {
            dataStore.data.first()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return TranslationLanguageSettingsLoadResult.Corrupted
        }

        val rawState = try {
            preferences[preferencesKey]
        } catch (_: Throwable) {
            return TranslationLanguageSettingsLoadResult.Corrupted
        }
        // A key that was never saved gives NotFound rather than Corrupted, so callers can tell
        // absence from damage.
        val payload = rawState ?: return TranslationLanguageSettingsLoadResult.NotFound

        return try {
            val restoredState = json.decodeFromString(TranslationLanguageSelectionState.serializer(), payload)
            TranslationLanguageSettingsLoadResult.Loaded(restoredState)
        } catch (_: SerializationException) {
            TranslationLanguageSettingsLoadResult.Corrupted
        } catch (_: IllegalArgumentException) {
            TranslationLanguageSettingsLoadResult.Corrupted
        }
    }

    override suspend fun save(selectionState: TranslationLanguageSelectionState) {
        val payload = json.encodeToString(TranslationLanguageSelectionState.serializer(), selectionState)
        dataStore.edit { preferences ->
            preferences[preferencesKey] = payload
        }
    }

    companion object {
        const val defaultKey = "translation-language-settings"
    }
}
