package com.zalvoza.translator

import android.os.Looper
import java.time.Duration
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.zalvoza.translator.app.PrivacyDataStoreConsentStore
import com.zalvoza.translator.app.TranslatorAppBootstrap
import com.zalvoza.translator.app.TranslatorAppLaunchState
import com.zalvoza.translator.app.TranslatorAppRouteContainer
import com.zalvoza.translator.app.privacyConsentDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun pointServicesAtStandIn() {
        System.setProperty("services.baseUrl", server.url())
    }

    @After
    fun tearDown() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        System.clearProperty("services.baseUrl")
        ShadowProcess.clearKilledProcesses()
        server.stop()
    }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { launched += it }.setup().get()

    private fun MainActivity.nodes(): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = when {
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        return roots(window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    private fun MainActivity.texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** Runs the main looper (and lets DataStore's IO finish) until [text] is on screen. */
    private fun MainActivity.awaitText(text: String) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (texts().any { it.contains(text) }) return
            Thread.sleep(25)
        }
        throw AssertionError("\"$text\" not shown; on screen: ${texts()}")
    }

    /** Clicks the clickable node that holds [text] (itself or its nearest clickable ancestor). */
    private fun MainActivity.click(text: String) {
        var node: SemanticsNode? = nodes().first { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        requireNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun storedConsent(): Boolean? = runBlocking {
        RuntimeEnvironment.getApplication().privacyConsentDataStore.data.first()[booleanPreferencesKey("has-accepted-privacy-consent")]
    }

    /**
     * One flow, because the consent DataStore is one per process (bound to the first test's files):
     * reject exits and stores nothing; the next launch asks again; accept stores consent; the launch
     * after that is ready for the route.
     */
    @Test
    fun a_consentIsAskedOnFirstLaunchRejectExitsAndAcceptIsStoredForTheNextLaunch() {
        val rejected = launch()
        rejected.awaitText("不同意并退出应用")
        rejected.click("不同意并退出应用")
        assertTrue(rejected.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(null, storedConsent())

        val accepted = launch()
        accepted.awaitText("同意并继续")
        accepted.click("同意并继续")
        repeat(800) { if (storedConsent() != true) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(25) } }
        assertEquals(true, storedConsent())

        // The next launch goes past the consent to the route (the route itself is not built here).
        val next = runBlocking {
            TranslatorAppBootstrap.makeLaunchState(
                privacyConsentStore = PrivacyDataStoreConsentStore(RuntimeEnvironment.getApplication().privacyConsentDataStore),
                routeContainerFactory = { TranslatorAppRouteContainer.placeholder() },
            )
        }
        assertTrue(next is TranslatorAppLaunchState.Ready)
    }

    @Test
    fun b_aConfigurationThatFailsToLoadShowsTheConfigurationErrorScreen() {
        System.setProperty("services.baseUrl", "\${services.unset}")

        val activity = launch()

        activity.awaitText("配置加载失败")
        assertTrue(activity.texts().any { it.contains("\${services.unset}") })
    }
}
