package com.zalvoza.translator

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A run of the app from a translation card to the vocabulary book: the stand-in server on loopback
 * serves MT, TTS and the dictionary (WordNet through the stand-in).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class AppRunVocabularyBookTest {
    @get:Rule
    val app = AppRuns()

    @Test
    fun aWordTappedInATranslationCardIsListedInTheVocabularyBookWithItsDefinitionAndPlays() {
        val run = app.launch()
        run.walkToMainFlow()
        run.translate("今天天气很好。", "today")

        run.click("today")
        run.click("加入生词本")
        run.await("the word added") { run.dismissPrompts(); "添加成功" in run.texts() }
        run.click("生词本")
        // Recognition is still running: the book opens once the user confirms leaving it.
        run.awaitText("进入生词本需要先退出实时翻译")
        run.click("确认")
        // WordNet's first sense of "today", as the stand-in dictionary gives it.
        run.await("the word listed with its definition") { "today" in run.texts() && run.texts().any { it.startsWith("n. the present time or age") } }
        run.clickDescribed("播放")
        run.await("the word played") { run.dismissPrompts(); run.playedFiles.any { it.contains("VocabularyAudio") } }
    }
}
