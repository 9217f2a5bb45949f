/*
 * Keeps onboarding completion as one boolean in a Preferences DataStore; the one-shot load takes
 * the first value of the shared read flow, and marking completion writes true through an edit.
 */
package com.zalvoza.translator.features.onboarding.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class OnboardingDataStoreCompletionStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
) : OnboardingCompletionStoring {
    private val preferencesKey = booleanPreferencesKey(key)

    // Any read failure falls back to empty preferences, so onboarding counts as not completed.
    override val hasCompletedOnboarding: Flow<Boolean> = dataStore.data
        .catch {
            emit(emptyPreferences())
        }
        .map { preferences ->
            preferences[preferencesKey] == true
        }

    /**
     * Suspends until the DataStore yields its current preferences, then returns just that value.
     */
    override suspend fun loadHasCompletedOnboarding(): Boolean {
        return hasCompletedOnboarding.first()
    }

    override suspend fun markOnboardingCompleted() {
        dataStore.edit { preferences ->
            preferences[preferencesKey] = true
        }
    }

    companion object {
        /**
         * Used when no key is passed; changing it leaves earlier saved completion unread.
         */
        const val defaultKey: String = "has-completed-onboarding"
    }
}
