package com.zalvoza.translator.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private val Context.consentStoreUnderTest: DataStore<Preferences> by preferencesDataStore(
    name = "privacy-consent.preferences_pb",
)

@RunWith(RobolectricTestRunner::class)
class PrivacyDataStoreConsentStoreTest {
    @Test
    fun consentStartsUnacceptedAndStaysAcceptedOnceMarked() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = PrivacyDataStoreConsentStore(context.consentStoreUnderTest)
        assertFalse(store.loadHasAcceptedPrivacyConsent())

        store.markPrivacyConsentAccepted()

        assertTrue(PrivacyDataStoreConsentStore(context.consentStoreUnderTest).loadHasAcceptedPrivacyConsent())
    }
}
