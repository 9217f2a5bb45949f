package com.zalvoza.translator

import android.os.Process
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.zalvoza.translator.app.privacyConsentDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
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
    /** A first launch: no consent stored yet. */
    @get:Rule
    val app = AppRuns(consentGiven = false)

    @After
    fun forgetTheExit() {
        ShadowProcess.clearKilledProcesses()
    }

    private fun storedConsent(): Boolean? = runBlocking {
        RuntimeEnvironment.getApplication().privacyConsentDataStore.data.first()[booleanPreferencesKey("has-accepted-privacy-consent")]
    }

    /** Reject exits and stores nothing; the next launch asks again; accept is stored and the launch after it opens the route. */
    @Test
    fun a_consentIsAskedOnFirstLaunchRejectExitsAndAcceptIsStoredForTheNextLaunch() {
        val rejected = app.launch()
        rejected.awaitText("不同意并退出应用")
        rejected.click("不同意并退出应用")
        assertTrue(rejected.activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(null, storedConsent())

        val accepted = app.launch()
        accepted.awaitText("同意并继续")
        accepted.click("同意并继续")
        accepted.await("consent stored") { storedConsent() == true }

        val next = app.launch()
        next.await("the route's content") { next.texts().any { it == "使用前准备" || it == "实时翻译" } }
    }

    @Test
    fun b_aConfigurationThatFailsToLoadShowsTheConfigurationErrorScreen() {
        System.setProperty("services.baseUrl", "\${services.unset}")

        val run = app.launch()

        run.awaitText("配置加载失败")
        assertTrue(run.texts().any { it.contains("\${services.unset}") })
    }
}
