package com.zalvoza.translator

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.datastore.preferences.core.edit
import com.jieli.bluetooth.standin.StandInEarphone
import com.zalvoza.translator.app.PrivacyDataStoreConsentStore
import com.zalvoza.translator.app.privacyConsentDataStore
import com.zalvoza.translator.services.audio.system.playbackAudioAttributes
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import standin.server.StandInServer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.alibaba.idst.nui.standin.StandInNui
import com.google.common.collect.ImmutableList
import com.zalvoza.translator.services.secrets.AISecretsRuntime
import com.zalvoza.translator.services.secrets.UnlockedAISecrets
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * A run of the app for the tests: MainActivity under Robolectric, driven the way a user does it
 * (taps on the texts the screens show, answers to the system permission prompts). Frames follow the
 * clock that [idle] advances, because the app's endless animations never let the looper go idle.
 */
class AppRun(aiSecrets: UnlockedAISecrets? = testSecrets) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    /** Every file the app gave to the media player, in order (the speaker plays each for a second). */
    val playedFiles = CopyOnWriteArrayList<String>()

    init {
        // Tests begin behind the device-bound unlock (the earphone stand-in has no key to give).
        aiSecrets?.let(AISecretsRuntime.vault::store)
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            playedFiles += path
            ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        val application = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLocationEnabled(true)
        // Online: the active network has internet (the stand-in server answers on loopback).
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        routeMediaToTheEarphone()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private val display by lazy {
        Canvas(Bitmap.createBitmap(activity.window.decorView.width.coerceAtLeast(1), activity.window.decorView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
    }

    /** Runs the looper for [millis] of its clock, then draws the screen as the display would. */
    fun idle(millis: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        activity.window.decorView.draw(display)
    }

    fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Every window's views: dialogs and popups are windows of their own.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
        return (listOf(activity.window.decorView) + views).distinct().flatMap(::roots).distinct()
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    fun texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /**
     * Runs the app until [condition] holds. The looper's clock keeps pace with the real one, which
     * the stand-ins' background work (earphone audio, servers) runs on.
     */
    private var traced: List<String>? = null
    fun await(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            val now = System.currentTimeMillis()
            idle(maxOf(16, now - last))
            last = now
            if (System.getProperty("app.run.trace") != null) texts().let { t -> if (t != traced) { traced = t; println("TRACE ${System.currentTimeMillis()} ${android.os.SystemClock.uptimeMillis()} $t") } }
            if (condition()) return
            Thread.sleep(10)
        }
        System.getProperty("app.run.failureScreenshot")?.let { screenshot(File(it)) }
        throw AssertionError("$what did not happen; on screen: ${texts()}; played: $playedFiles")
    }

    fun awaitText(text: String, seconds: Int = 20) =
        await("\"$text\" shown", seconds) { texts().any { it.contains(text) } }

    /** Taps the clickable node that shows [text] (itself or its nearest clickable ancestor). */
    fun click(text: String) = clickNode(
        nodes().firstOrNull { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } },
        "\"$text\"",
    )

    /** Taps the clickable node labelled [description] for accessibility (an icon with no text). */
    fun clickDescribed(description: String) = clickNode(
        nodes().firstOrNull { description in it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } },
        "\"$description\"",
    )

    private fun clickNode(found: SemanticsNode?, what: String) {
        var node: SemanticsNode? = found ?: throw AssertionError("$what not on screen: ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        requireNotNull(node) { "$what is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A finger touches the screen at ([x], [y]) in window pixels and lifts (controls that read raw touches). */
    fun touch(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
    }

    /** Taps the first clickable node after the one that shows [text] (a control with no label of its own). */
    fun clickAfter(text: String) {
        val all = nodes()
        val label = all.indexOfFirst { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text }
        }
        if (label < 0) throw AssertionError("\"$text\" not on screen: ${texts()}")
        val target = all.drop(label + 1).firstOrNull { SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("nothing to tap after \"$text\"")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The prompts that may or may not show in this process: the OTA dialog and the background-run page. */
    fun dismissPrompts() {
        if ("OTA版本更新" in texts()) click("取消")
        if ("开启应用后台运行" in texts()) pressBack()
    }

    /** The system back gesture. */
    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** The user allows whatever the app asked the system for last. */
    fun allowRequestedPermissions() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // The system's answer ends the pending request (Activity refuses a second one until then).
        android.app.Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest")
            .apply { isAccessible = true }.setBoolean(activity, false)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size),
        )
        idle()
    }

    /**
     * First-run onboarding as a user walks it: allow Bluetooth, allow location, the stand-in earphone
     * connects, continue, page through the carousel and start; ends on the main flow. Onboarding
     * that an earlier run of this process completed is not shown again.
     */
    fun walkToMainFlow() {
        await("onboarding or the main flow shown") { texts().any { it == "使用前准备" || it == "实时翻译" } }
        if (texts().contains("实时翻译")) return connectFromMainFlow()
        awaitText("使用前准备")
        await("Bluetooth permission asked") { shadowOf(activity).lastRequestedPermission != null }
        allowRequestedPermissions()
        // Once Bluetooth is allowed, the flow asks for location by itself, then connects.
        await("location permission asked") {
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == true
        }
        allowRequestedPermissions()
        await("location allowed") { texts().count { it == "已授权" } == 2 }
        if (texts().contains("去连接")) click("去连接")
        awaitText("已连接")
        click("继续")
        while (texts().none { it == "开始使用" }) {
            awaitText("下一步")
            click("下一步")
            await("next slide") { texts().any { it == "下一步" || it == "开始使用" } }
        }
        click("开始使用")
        awaitText("实时翻译")
    }

    /** Onboarding done before: the readiness dialogs ask again for what is missing, then the earphone connects. */
    private fun connectFromMainFlow() {
        await("the earphone connected") {
            if (texts().contains("去授权")) {
                val asked = shadowOf(activity).lastRequestedPermission
                click("去授权")
                await("permission asked") { shadowOf(activity).lastRequestedPermission !== asked }
                allowRequestedPermissions()
            }
            if (texts().contains("去连接")) click("去连接")
            texts().contains("已连接")
        }
    }

    /**
     * The earphone's microphone hears one sentence: a second of sound (then silence), which the
     * recogniser stand-in reports as [sentence].
     */
    fun willHear(sentence: String) {
        val speech = File.createTempFile("speech", ".wav").apply { deleteOnExit() }
        writeTone(speech, seconds = 1)
        System.setProperty("standin.jieli.recordFile", speech.path)
        StandInNui.setSentences(sentence)
    }

    /** From the main flow: the earphone hears [sentence], translation starts, and its card shows [translated]. */
    fun translate(sentence: String, translated: String) {
        willHear(sentence)
        clickAfter("开始实时翻译")
        await("translated") { dismissPrompts(); translated in texts() }
    }

    /**
     * The phone's media output is the stand-in earphone, as the system reports an A2DP sink for music
     * and for the app's own playback (playback in the vocabulary book and scenario practice checks it
     * first, the low-volume prompt reads the volume only then). The media volume is up: Robolectric
     * starts it at 7 of 15, which the app counts as low.
     */
    private fun routeMediaToTheEarphone() {
        val earphone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        // The builder leaves the port without an address and role: the earphone's address, an output.
        val port = ReflectionHelpers.getField<Any>(earphone, "mPort")
        ReflectionHelpers.setField(port, "mAddress", System.getProperty("standin.jieli.address", "00:11:22:33:44:55"))
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK)
        val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        for (attributes in listOf(media, playbackAudioAttributes())) {
            shadowOf(audioManager).setAudioDevicesForAttributes(attributes, ImmutableList.of(earphone))
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        runCatching { controller.pause().stop().destroy() }
        // Compose's main dispatcher must not be left with work that Robolectric drops at the end of
        // a test: it would never dispatch again in the next one.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        System.clearProperty("standin.jieli.recordFile")
        StandInNui.reset()
    }

    companion object {
        val testSecrets = UnlockedAISecrets(
            dashScopeAPIKey = "test-dashscope",
            aliMTAccessKeyID = "test-mt-id",
            aliMTAccessKeySecret = "test-mt-secret",
            correctionLLMAPIKey = "test-correction",
            scenarioPracticeLLMAPIKey = "test-scenario",
            primaryTTSAPIKey = "test-tts",
        )
    }
}

/** A 440 Hz tone of [seconds] as a 16 kHz mono PCM16 WAV file (what the stand-in earphone's microphone hears). */
fun writeTone(file: File, seconds: Int) {
    val count = 16_000 * seconds
    val buffer = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + count * 2).put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(count * 2)
    for (i in 0 until count) buffer.putShort((10_000 * sin(2 * PI * 440 * i / 16_000)).toInt().toShort())
    file.writeBytes(buffer.array())
}

/**
 * The runs of the app in one test: the stand-in server on loopback with AppConfig pointed at it, the
 * privacy consent already given (or cleared, for a first launch), and afterwards every run closed and
 * the earphone stand-in reset.
 */
class AppRuns(private val consentGiven: Boolean = true) : ExternalResource() {
    lateinit var server: StandInServer
        private set
    private val runs = mutableListOf<AppRun>()

    fun launch() = AppRun().also { runs += it }

    override fun before() {
        server = StandInServer.start(0)
        System.setProperty("services.baseUrl", server.url())
        // The consent DataStore is one per process: an earlier run may have left it either way.
        runBlocking {
            val store = RuntimeEnvironment.getApplication().privacyConsentDataStore
            if (consentGiven) PrivacyDataStoreConsentStore(store).markPrivacyConsentAccepted() else store.edit { it.clear() }
        }
    }

    override fun after() {
        runs.forEach(AppRun::close)
        StandInEarphone.reset()
        System.clearProperty("services.baseUrl")
        server.stop()
    }
}
