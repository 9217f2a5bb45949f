/*
 * Stores one boolean in Preferences DataStore, under a configurable key, recording whether the
 * feature guide has been shown. Reads treat a missing key or a failing read as not shown.
 */
package com.zalvoza.translator.features.featureguide

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreFeatureGuideStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
) : FeatureGuideStoring {
    private val preferencesKey = booleanPreferencesKey(key)

    /**
     * Only the first emitted snapshot is read. A read error is replaced by empty preferences, so
     * the result is false.
     */
    override suspend fun hasShownFeatureGuide(): Boolean =
        dataStore.data
            .catch { emit(emptyPreferences()) }
            .map { preferences -> preferences[preferencesKey] ?: false }
            .first()

    override suspend fun markFeatureGuideShown() {
        dataStore.edit { preferences ->
            preferences[preferencesKey] = true
        }
    }

    companion object {
        const val defaultKey = "has-shown-growth-textbooks-guide"
    }
}
