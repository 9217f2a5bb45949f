/*
 * Stores the background-run prompt flag as a Boolean entry in a Preferences DataStore, under a key
 * the caller can override. A read takes the first emitted snapshot. A write sets the entry to
 * true, and nothing here sets it back.
 */
package com.zalvoza.translator.features.onboarding.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreBackgroundRunPromptStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
) : BackgroundRunPromptStoring {
    companion object {
        const val defaultKey = "has-shown-background-run-prompt"
    }

    private val preferencesKey: Preferences.Key<Boolean> = booleanPreferencesKey(key)

    override suspend fun hasShownBackgroundRunPrompt(): Boolean {
        return dataStore.data
            .catch {
                emit(emptyPreferences())
            }
            .map { preferences ->
                preferences[preferencesKey] == true
            }
            .first()
    }

    override suspend fun markBackgroundRunPromptShown() {
        dataStore.edit { preferences ->
            preferences[preferencesKey] = true
        }
    }
}
