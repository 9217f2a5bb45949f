/*
 * Persists privacy consent as a boolean under one Preferences DataStore key. Reads yield true only
 * when the stored value is true. A missing key or a failed read yields false, and marking
 * acceptance writes true.
 */
package com.zalvoza.translator.app

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PrivacyDataStoreConsentStore(
    private val dataStore: DataStore<Preferences>,
    key: String = defaultKey,
) : PrivacyConsentStoring {
    private val preferencesKey = booleanPreferencesKey(key)

    override val hasAcceptedPrivacyConsent: Flow<Boolean> =
        dataStore.data
            // A failed read counts as "not accepted yet".
            .catch {
                emit(emptyPreferences())
            }
            .map { preferences -> preferences[preferencesKey] == true }

    /**
     * Returns the flow's first emission and then stops collecting.
     */
    override suspend fun loadHasAcceptedPrivacyConsent(): Boolean {
        return hasAcceptedPrivacyConsent.first()
    }

    /**
     * DataStore applies edit atomically and suspends until the write is done. Nothing here ever
     * writes false.
     */
    override suspend fun markPrivacyConsentAccepted() {
        dataStore.edit { preferences ->
            preferences[preferencesKey] = true
        }
    }

    companion object {
        /**
         * This key is used when none is given. Using a different key reads as not accepted until
         * consent is marked again.
         */
        const val defaultKey = "has-accepted-privacy-consent"
    }
}
