package com.zalvoza.translator

import com.jieli.bluetooth.standin.StandInEarphone
import com.zalvoza.translator.app.PrivacyDataStoreConsentStore
import com.zalvoza.translator.app.privacyConsentDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer

/**
 * Runs of the app after the privacy consent: MainActivity with the earphone and recogniser stand-ins
 * and the stand-in server on loopback, driven through its screens. Onboarding is stored once per
 * process, so its test runs first (surefire runs the classes in alphabetical order).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunTest {
    private val server = StandInServer.start(0)
    private val runs = mutableListOf<AppRun>()

    @Before
    fun consentGiven() {
        System.setProperty("services.baseUrl", server.url())
        runBlocking {
            PrivacyDataStoreConsentStore(RuntimeEnvironment.getApplication().privacyConsentDataStore).markPrivacyConsentAccepted()
        }
    }

    @After
    fun stop() {
        runs.forEach(AppRun::close)
        StandInEarphone.reset()
        System.clearProperty("services.baseUrl")
        server.stop()
    }

    private fun launch() = AppRun().also { runs += it }

    @Test
    fun a_onboardingWalksToTheConnectedEarphoneAndTheMainFlowOpensStraightAwayNextTime() {
        val first = launch()
        first.walkToMainFlow()
        first.awaitText("已连接")
        first.close()

        val next = launch()
        next.awaitText("实时翻译")
        assertFalse(next.texts().contains("使用前准备"))
    }

    @Test
    fun b_aSentenceHeardByTheEarphoneComesBackTranslatedSpokenAndListedInHistory() {
        val run = launch()
        run.willHear("今天天气很好。")
        run.walkToMainFlow()

        run.clickAfter("开始实时翻译")

        // The stand-in MT gives back the words it knows: "today", "very good".
        run.await("translated") { run.dismissPrompts(); "today" in run.texts() }
        run.await("translation spoken") { run.playedFiles.any { it.contains("tts", ignoreCase = true) } }
        run.close()
        val restarted = launch()
        restarted.awaitText("今天天气很好。")
        assertTrue(restarted.texts().contains("today"))
    }
}
