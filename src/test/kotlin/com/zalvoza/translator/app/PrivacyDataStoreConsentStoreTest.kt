/*
 * Checks the DataStore-backed consent store and how the bootstrapper waits on consent. The first
 * test writes consent through one PrivacyDataStoreConsentStore and reads it back through a second
 * one built over the same DataStore. The second test gives TranslatorAppBootstrapper a store that
 * never accepts and watches launchState leave Loading.
 */
package com.zalvoza.translator.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The preferencesDataStore delegate yields one instance per Context, so the two stores built in
 * the first test share it and the file it writes.
 */
private val Context.consentStoreUnderTest: DataStore<Preferences> by preferencesDataStore(
    name = "privacy-consent.preferences_pb",
)

@RunWith(RobolectricTestRunner::class)
class PrivacyDataStoreConsentStoreTest {
    @Test
    fun consentStartsUnacceptedAndStaysAcceptedOnceMarked() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = PrivacyDataStoreConsentStore(context.consentStoreUnderTest)
        // With no key stored yet, load reports false, not an error.
        assertFalse(store.loadHasAcceptedPrivacyConsent())

        store.markPrivacyConsentAccepted()

        // A fresh wrapper reads true, so the accepted flag lives in the DataStore, not in the
        // wrapper object.
        assertTrue(PrivacyDataStoreConsentStore(context.consentStoreUnderTest).loadHasAcceptedPrivacyConsent())
    }

    @Test
    fun aBootstrapperGivenOnlyAConsentStoreWaitsForConsentBeforeBuildingRoutes() = runBlocking {
        val unaccepted = object : PrivacyConsentStoring {
            override val hasAcceptedPrivacyConsent = flowOf(false)
            override suspend fun loadHasAcceptedPrivacyConsent() = false
            override suspend fun markPrivacyConsentAccepted() = Unit
        }
        // The route factory throws if it is ever invoked.
        val bootstrapper = TranslatorAppBootstrapper(
            scope = CoroutineScope(Dispatchers.Default),
            privacyConsentStore = unaccepted,
            routeContainerFactory = { error("no routes before consent") },
        )

        // Waits up to 10 s for the first state other than Loading; a timeout throws and fails the
        // test.
        val state = withTimeout(10_000) { bootstrapper.launchState.first { it != TranslatorAppLaunchState.Loading } }

        // Only the class is compared, so any AwaitingPrivacyConsent value passes.
        assertEquals(TranslatorAppLaunchState.AwaitingPrivacyConsent::class, state::class)
        // runBlocking neither waits for nor cancels the bootstrapper's own Default scope, so it is
        // cancelled here.
        bootstrapper.cancel()
    }
}
