/*
 * Stores the media volume auto-prompt flag as one boolean in a Preferences DataStore, under a key
 * that defaults to a fixed name. A missing key reads as true. If reading fails, catch substitutes
 * empty preferences, so the flow emits the default once and completes instead of throwing.
 */
package com.zalvoza.translator.services.audio.volume

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class DataStoreMediaVolumePromptSettingStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
) : MediaVolumePromptSettingStoring {
    private val preferencesKey: Preferences.Key<Boolean> = booleanPreferencesKey(key)

    override val autoPromptEnabled: Flow<Boolean> = dataStore.data
        .catch { emit(emptyPreferences()) }
        .map { preferences ->
            preferences[preferencesKey] ?: defaultAutoPromptEnabled
        }

    /**
     * The write goes through DataStore's edit, so on success dataStore.data, and with it
     * autoPromptEnabled, reflects the new value.
     */
    override suspend fun setAutoPromptEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[preferencesKey] = enabled
        }
    }

    companion object {
        const val defaultAutoPromptEnabled = true
        const val defaultKey = "media-volume-auto-prompt-enabled"
    }
}
