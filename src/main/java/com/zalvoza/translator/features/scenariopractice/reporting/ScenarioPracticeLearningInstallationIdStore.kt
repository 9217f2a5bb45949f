/*
 * Returns a stable installation id kept in a preferences DataStore, creating a random UUID on
 * first use. A fast path reads the current snapshot and returns at once. Only when the stored
 * value is missing or blank does it write, and that write happens inside an edit transaction that
 * prefers any id already stored.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.first

internal class ScenarioPracticeLearningInstallationIdStore(
    private val dataStore: DataStore<Preferences>,
) {
    suspend fun getOrCreate(): String {
        // A blank stored value is treated as absent and will be replaced.
        dataStore.data.first()[Key]?.takeIf { it.isNotBlank() }?.let { return it }

        val generated = UUID.randomUUID().toString()
        // Assigned inside the edit block, so the caller receives whichever id actually ended up
        // stored rather than the one it generated.
        var persisted = generated
        dataStore.edit { preferences ->
            // Another writer may have stored an id in the meantime; keep that one.
            val existing = preferences[Key]
            if (!existing.isNullOrBlank()) {
                persisted = existing
            } else {
                preferences[Key] = generated
            }
        }
        return persisted
    }

    private companion object {
        val Key = stringPreferencesKey("installation_id")
    }
}
