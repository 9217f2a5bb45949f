/*
 * Stores the scenario-practice content version as one integer in a Preferences DataStore under a
 * fixed key. Loading takes the first emitted snapshot and returns null if the key has never been
 * written. Saving overwrites the value inside a single edit transaction.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first

class ScenarioPracticeDataStoreContentVersionStore(
    private val dataStore: DataStore<Preferences>
) : ScenarioPracticeContentVersionStoring {
    override suspend fun loadContentVersion(): Int? {
        return dataStore.data
            .first()[contentVersionKey]
    }

    override suspend fun saveContentVersion(version: Int) {
        dataStore.edit { preferences ->
            preferences[contentVersionKey] = version
        }
    }

    companion object {
        private val contentVersionKey = intPreferencesKey("scenario_practice_content_version")
    }
}
