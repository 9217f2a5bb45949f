package com.zalvoza.translator

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Rule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A run of the app through scenario practice: a word of a translation card asks the LLM stand-in
 * for a scenario, which is opened from the list and followed through its first exercise.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunScenarioPracticeTest {
    @get:Rule
    val app = AppRuns()

    @Test
    fun aScenarioGeneratedFromAWordOfATranslationIsOpenedAndItsFirstExerciseFollowedRead() {
        val run = app.launch()
        run.walkToMainFlow()
        run.translate("今天天气很好。", "today")

        // A word of the card opens its sheet, which asks the LLM stand-in for a scenario around it.
        run.click("today")
        run.click("生成情景练习")
        // The header entry leaves the running translation first; the list shows the generated scenario.
        run.click("情景练习")
        run.click("确认")
        run.awaitText("Practice: today", 30)

        // The detail plays the first exercise by TTS and listens at once: the earphone hears it read back
        // (the LLM stand-in's first line for "today").
        val sentence = "I want to use the word today today."
        run.willHear(sentence)
        run.tap("Practice: today")
        run.awaitText(sentence)
        run.awaitText("读对了，太棒了！", 30)
        assertTrue(run.playedFiles.any { "ScenarioPracticeTTSAudio" in it })
        assertTrue(run.playedFiles.any { it.endsWith("scenario_practice_correct_v2.mp3") })
        assertFalse(run.playedFiles.any { it.endsWith("scenario_practice_error_v2.mp3") })
    }

    /** A finger's tap on the node that shows [text] (for controls that read raw touches, not clicks). */
    private fun AppRun.tap(text: String) {
        val node = nodes().first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } }
        node.boundsInWindow.center.let { touch(it.x, it.y) }
    }
}
