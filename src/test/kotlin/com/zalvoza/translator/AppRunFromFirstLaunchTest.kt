package com.zalvoza.translator

import com.jieli.bluetooth.standin.StandInEarphone
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs of the app after the privacy consent: MainActivity with the earphone and recogniser stand-ins
 * and the stand-in server on loopback, driven through its screens. Onboarding is stored once per
 * process, so its test runs first: surefire runs the classes in alphabetical order, and this one
 * leads the AppRun classes.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunFromFirstLaunchTest {
    @get:Rule
    val app = AppRuns()

    @Test
    fun a_onboardingWalksToTheConnectedEarphoneAndTheMainFlowOpensStraightAwayNextTime() {
        val first = app.launch()
        first.awaitText("使用前准备")
        first.walkToMainFlow()
        first.awaitText("已连接")
        first.close()

        val next = app.launch()
        next.awaitText("实时翻译")
        assertFalse(next.texts().contains("使用前准备"))
    }

    @Test
    fun b_aSentenceHeardByTheEarphoneComesBackTranslatedSpokenAndListedInHistory() {
        val run = app.launch()
        run.walkToMainFlow()

        // The stand-in MT gives back the words it knows: "today", "very good".
        run.translate("今天天气很好。", "today")
        run.await("translation spoken") { run.playedFiles.any { it.contains("tts", ignoreCase = true) } }
        run.close()
        val restarted = app.launch()
        restarted.awaitText("今天天气很好。")
        assertTrue(restarted.texts().contains("today"))
    }

    @Test
    fun c_theChosenLanguagePairIsTheOneInUseAfterARestart() {
        val run = app.launch()
        run.walkToMainFlow()
        run.chooseLanguagePair("日语")
        run.close()

        val restarted = app.launch()
        restarted.walkToMainFlow()
        assertEquals(listOf("中文", "日语"), restarted.texts().dropWhile { it != "开始实时翻译" }.drop(1).take(2))
        // The runs after this one translate into English.
        restarted.chooseLanguagePair("英语")
    }

    /** 中文 ⇄ [language] in the language panel, saved; the choice is written in the background. */
    private fun AppRun.chooseLanguagePair(language: String) {
        click("中文")
        click(language)
        click("保存")
        val until = System.currentTimeMillis() + 1_000
        await("the choice written") { System.currentTimeMillis() > until }
    }

    @Test
    fun d_theRoundButtonStopsTranslationWithTheStopCommandAlone() {
        val run = app.launch()
        run.walkToMainFlow()
        run.translate("今天天气很好。", "today")

        val sentBefore = StandInEarphone.receivedCommands().size
        run.clickAfter("请说话")
        run.awaitText("开始实时翻译")
        run.idle(300)
        assertEquals(listOf("FF F7 F1 12"), StandInEarphone.receivedCommands().drop(sentBefore).map { it.hex() })
    }

    @Test
    fun e_restoredCardsStandInTheOrderTheyWereMade() {
        val run = app.launch()
        run.walkToMainFlow()
        for ((sentence, translated) in listOf("今天天气很好。" to "today", "我喜欢喝茶。" to "tea")) {
            run.translate(sentence, translated)
            run.clickAfter("请说话")
            run.awaitText("开始实时翻译")
        }
        run.close()

        val restarted = app.launch()
        restarted.awaitText("我喜欢喝茶。")
        val texts = restarted.texts()
        assertTrue(texts.indexOf("今天天气很好。") < texts.indexOf("我喜欢喝茶。"))
    }

    private fun ByteArray.hex() = joinToString(" ") { "%02X".format(it) }
}
