package com.zalvoza.translator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zalvoza.translator.app.PrivacyDataStoreConsentStore
import com.zalvoza.translator.app.privacyConsentDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer

/**
 * The start command (scripts/start-app.sh), not part of the test suite: launches MainActivity under
 * Robolectric with the stand-in server on this machine, lets it run for a while, and writes a
 * screenshot of the screen. Settings (JVM system properties): app.start.screenshot (output path),
 * app.start.seconds (how long it runs), app.start.consented (true: privacy consent already given).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val server = StandInServer.start(0)
        System.setProperty("services.baseUrl", server.url())
        val context = RuntimeEnvironment.getApplication()
        if (System.getProperty("app.start.consented") == "true") {
            runBlocking { PrivacyDataStoreConsentStore(context.privacyConsentDataStore).markPrivacyConsentAccepted() }
        }
        // Frames follow the clock that the loop below advances (an endless animation never lets setup() idle).
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + (System.getProperty("app.start.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val output = File(System.getProperty("app.start.screenshot") ?: "app/target/app-start.png").absoluteFile
        output.parentFile?.mkdirs()
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $output")
        server.stop()
    }
}
