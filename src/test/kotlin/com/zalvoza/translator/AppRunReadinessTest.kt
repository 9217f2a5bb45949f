package com.zalvoza.translator

import android.bluetooth.BluetoothAdapter
import com.jieli.bluetooth.standin.StandInEarphone
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs of the app in which the connected earphone is lost after onboarding. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunReadinessTest {
    @get:Rule
    val app = AppRuns()

    @Test
    fun losingTheEarphoneShowsTheDisconnectedDialog() {
        val run = app.launch()
        run.walkToMainFlow()
        run.dismissPrompts()

        StandInEarphone.disconnect()
        run.awaitText("未连接翻译设备")
        run.awaitText("去连接")
    }

    @Test
    fun aStartWithTheEarphoneLostAndBluetoothOffAsksToConnectFirst() {
        val run = app.launch()
        run.walkToMainFlow()
        run.dismissPrompts()
        StandInEarphone.disconnect()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        run.awaitText("未连接翻译设备")
        // The dialog or a prompt can show again between checks, so cancelling repeats until one
        // pass finds the dialog gone.
        run.await("the disconnected dialog closed") {
            run.dismissPrompts()
            if ("未连接翻译设备" in run.texts()) run.click("取消")
            "未连接翻译设备" !in run.texts()
        }

        // The round start button has no label of its own; it is the first clickable node after
        // this text.
        run.clickAfter("开始实时翻译")
        run.awaitText("未连接翻译设备")
        run.awaitText("去连接")
    }
}
