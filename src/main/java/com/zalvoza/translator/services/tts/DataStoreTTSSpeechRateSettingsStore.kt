/*
 * Persists speech rate settings per scope in a Preferences DataStore as integer ticks under each
 * scope's preferencesKey, turning them back into settings through TTSSpeechRateSetting.fromTick.
 * values streams every stored change, load takes its first emission, and save writes a tick that
 * later emissions reflect.
 */
package com.zalvoza.translator.services.tts

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreTTSSpeechRateSettingsStore(
    private val dataStore: DataStore<Preferences>
) : TTSSpeechRateSettingsStore {

    override fun values(scope: TTSSpeechRateScope): Flow<TTSSpeechRateSetting> =
        dataStore.data.map { preferences ->
            TTSSpeechRateSetting.fromTick(preferences[intPreferencesKey(scope.preferencesKey)] ?: 10)
        }

    override suspend fun load(scope: TTSSpeechRateScope): TTSSpeechRateSetting =
        values(scope).first()

    override suspend fun save(scope: TTSSpeechRateScope, setting: TTSSpeechRateSetting) {
        // edit applies the change as one transaction and suspends until it is written.
        dataStore.edit { preferences ->
            preferences[intPreferencesKey(scope.preferencesKey)] = setting.tick
        }
    }
}
