package com.zalvoza.translator

import android.os.Process
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.zalvoza.translator.app.privacyConsentDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess

/**
 * The start as MainActivity joins it: TranslatorApplication, the launch states, the privacy consent
 * in privacy-consent.preferences_pb, and the configuration error screen. Services point at the
 * stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = standin.server.StandInServer.start(0)
    private val runs = mutableListOf<AppRun>()

    @Before
    fun firstLaunchWithServicesAtStandIn() {
        System.setProperty("services.baseUrl", server.url())
        // The consent DataStore is one per process: an earlier run of the app may have accepted.
        runBlocking { RuntimeEnvironment.getApplication().privacyConsentDataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() {
        runs.forEach(AppRun::close)
        System.clearProperty("services.baseUrl")
        ShadowProcess.clearKilledProcesses()
        server.stop()
    }

    private fun launch() = AppRun().also { runs += it }

    private fun storedConsent(): Boolean? = runBlocking {
        RuntimeEnvironment.getApplication().privacyConsentDataStore.data.first()[booleanPreferencesKey("has-accepted-privacy-consent")]
    }

    /** Reject exits and stores nothing; the next launch asks again; accept is stored and the launch after it opens the route. */
    @Test
    fun a_consentIsAskedOnFirstLaunchRejectExitsAndAcceptIsStoredForTheNextLaunch() {
        val rejected = launch()
        rejected.awaitText("不同意并退出应用")
        rejected.click("不同意并退出应用")
        assertTrue(rejected.activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(null, storedConsent())

        val accepted = launch()
        accepted.awaitText("同意并继续")
        accepted.click("同意并继续")
        accepted.await("consent stored") { storedConsent() == true }

        val next = launch()
        next.await("the route's content") { next.texts().any { it == "使用前准备" || it == "实时翻译" } }
    }

    @Test
    fun b_aConfigurationThatFailsToLoadShowsTheConfigurationErrorScreen() {
        System.setProperty("services.baseUrl", "\${services.unset}")

        val run = launch()

        run.awaitText("配置加载失败")
        assertTrue(run.texts().any { it.contains("\${services.unset}") })
    }
}
