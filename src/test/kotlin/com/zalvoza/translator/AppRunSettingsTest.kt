package com.zalvoza.translator

import android.Manifest
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL

/**
 * Each row of Settings in a run of the app, as a user goes through them: opened from the Expression
 * header with the stand-in earphone connected and the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunSettingsTest {
    @get:Rule
    val app = AppRuns()

    private fun AppRun.webViewUrl(): String? {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    private val upgradePrompts = listOf("OTA版本更新", "发现新版本")

    /** The main flow with the earphone connected, the upgrade prompts put aside for a few seconds. */
    private fun AppRun.walkPastUpgradePrompts() {
        walkToMainFlow()
        val until = System.currentTimeMillis() + 4_000
        await("the prompts put aside") {
            if (upgradePrompts.any { it in texts() }) click("取消")
            System.currentTimeMillis() > until && upgradePrompts.none { it in texts() }
        }
    }

    /** The main flow with the earphone connected, then Settings from the header; prompts on the way are put aside. */
    private fun AppRun.openSettings() {
        walkPastUpgradePrompts()
        clickDescribed("设置")
        await("Settings shown") { "开启应用后台运行" in texts() || "语速控制" in texts() }
        if ("开启应用后台运行" in texts()) pressBack()
        awaitText("语速控制")
    }

    private val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!

    /** The phone's media volume at 3 of 15, low enough for the prompt (a run of the app starts with it up). */
    private fun lowMediaVolume() = audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)

    /** The main flow with the earphone connected until the low-volume prompt shows; the upgrade prompts are put aside. */
    private fun AppRun.awaitLowVolumePrompt() {
        walkToMainFlow()
        await("the low-volume prompt shown") {
            if (upgradePrompts.any { it in texts() }) click("取消")
            "音量有点小哦" in texts()
        }
    }

    private fun AppRun.autoPromptSwitch() =
        nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsProperties.ToggleableState]

    private fun AppRun.row(title: String) {
        click(title)
        idle(300)
    }

    private fun AppRun.back() {
        clickDescribed("返回")
        awaitText("语速控制")
    }

    @Test
    fun a_theDeviceCardSpeechRatePermissionsClearHistoryAndTutorialRowsDoTheirJobs() {
        val run = app.launch()
        run.openSettings()
        // Device card: the connected earphone's serial number and battery; the SN copies.
        assertTrue(run.texts().containsAll(listOf("奇多多口语宝", "SN: SN0000000001", "80%")))
        assertFalse("设备未连接" in run.texts())
        run.clickDescribed("复制SN")
        run.awaitText("复制成功")

        // Speech rate: a tap at the slider's end sets 1.5x, which is stored and shown on return.
        run.row("语速控制")
        assertTrue(run.texts().containsAll(listOf("对话语速", "情景练习语速")))
        assertEquals(listOf("1.0x", "1.0x"), run.texts().filter { it.endsWith("x") })
        val value = run.nodes().first { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == "1.0x" } }.boundsInWindow
        run.touch(value.right - 2, value.center.y + 36 * run.activity.resources.displayMetrics.density)
        run.await("conversation rate 1.5x") { run.texts().filter { it.endsWith("x") } == listOf("1.5x", "1.0x") }
        run.back()
        run.row("语速控制")
        run.await("1.5x read back from the store") { run.texts().filter { it.endsWith("x") } == listOf("1.5x", "1.0x") }
        run.back()

        // Permissions: a revoked location shows as such, and its row asks the system again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        run.row("权限管理")
        assertEquals(listOf("已授权", "未授权"), run.texts().filter { it.endsWith("授权") && it.length == 3 })
        val asked = shadowOf(run.activity).lastRequestedPermission
        run.click("精确位置权限")
        run.await("location asked") { shadowOf(run.activity).lastRequestedPermission.let { it !== asked && Manifest.permission.ACCESS_FINE_LOCATION in it!!.requestedPermissions } }
        run.allowRequestedPermissions()
        run.await("location shown allowed") { run.texts().count { it == "已授权" } == 2 }
        run.back()

        // Clear history: all of it, after the confirmation, with the result as a toast.
        run.row("清空历史记录")
        run.click("一键清空")
        run.awaitText("确定要清空所有历史记录吗？此操作无法撤销")
        run.click("清空")
        run.awaitText("已清空")
        run.back()

        // Tutorial: the carousel pages through to its end and finishes back on Settings.
        run.row("新手教程")
        run.awaitText("实时翻译模式")
        while ("完成" !in run.texts()) {
            run.click("下一步")
            run.await("next slide") { "下一步" in run.texts() || "完成" in run.texts() }
        }
        run.click("完成")
        run.awaitText("语速控制")
    }

    @Test
    fun b_versionUpgradeRunsTheDeviceOtaAndOpensTheAppUpdateAndTheWebPagesOpenTheServersPages() {
        System.setProperty("standin.app.version", "1.0.1")
        try {
            val run = app.launch()
            run.openSettings()
            run.row("版本升级")
            // The software config and the firmware manifest both offer v1.0.1.
            run.await("both updates offered") { run.texts().count { it == "立即升级" } == 2 }
            run.click("立即升级")
            // The app update opens the store page the software config names.
            assertEquals("market://details?id=com.zalvoza.translator", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.dataString)
            run.clickAfter("硬件版本")
            run.awaitText("校验文件中")
            run.await("the device upgraded", 60) { "硬件升级成功" in run.texts() }
            assertEquals(listOf("v1.0.0", "v1.0.1", "v1.0.1", "v1.0.1"), run.texts().filter { it.startsWith("v1.") }.let { it.takeLast(4) })
            run.back()

            for ((row, path) in listOf("联系客服" to "contact-us", "用户协议" to "user-agreement", "隐私条款" to "privacy-policy", "关于我们" to "about-us")) {
                run.row(row)
                assertEquals(row, run.texts().first())
                val url = run.webViewUrl()
                assertEquals("${app.server.url()}/legal/$path.html", url)
                assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
                run.back()
            }
        } finally {
            System.clearProperty("standin.app.version")
        }
    }

    @Test
    fun c_goToSettingsOfTheLowVolumePromptOpensTheVolumePageWhoseSliderSetsTheVolumeAndWhoseSwitchTurnsThePromptBackOn() {
        val run = app.launch()
        lowMediaVolume()
        run.awaitLowVolumePrompt()
        run.click("去设置")
        run.awaitText("低音量自动检测")
        assertTrue("20%" in run.texts())

        // A tap at the slider's end sets the full media volume.
        val slider = run.nodes().first { it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.range == 0f..15f }.boundsInWindow
        run.touch(slider.right - 2, slider.center.y)
        run.awaitText("100%")
        assertEquals(15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        // The switch turns the automatic prompt off and back on; back returns to the main flow.
        assertEquals(ToggleableState.On, run.autoPromptSwitch())
        run.clickAfter("打开后设备与APP连接时若音量较低将进行主动提示")
        run.await("prompt off") { run.autoPromptSwitch() == ToggleableState.Off }
        run.clickAfter("打开后设备与APP连接时若音量较低将进行主动提示")
        run.await("prompt on") { run.autoPromptSwitch() == ToggleableState.On }
        run.clickDescribed("返回")
        run.await("the main flow shown") { "实时翻译" in run.texts() && "低音量自动检测" !in run.texts() }
        run.close()

        // Turned back on, the prompt shows again at the next launch.
        val next = app.launch()
        lowMediaVolume()
        next.awaitLowVolumePrompt()
    }

    @Test
    fun d_notAgainOfTheLowVolumePromptKeepsItAwayAtTheNextLaunch() {
        val first = app.launch()
        lowMediaVolume()
        first.awaitLowVolumePrompt()
        first.click("不再提示")
        first.await("the prompt closed") { "音量有点小哦" !in first.texts() }
        first.close()

        val next = app.launch()
        lowMediaVolume()
        next.walkPastUpgradePrompts()
        assertFalse("the low-volume prompt came back", "音量有点小哦" in next.texts())
    }
}
