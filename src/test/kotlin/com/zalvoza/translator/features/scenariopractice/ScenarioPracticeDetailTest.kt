/*
 * Builds a detail view model over an in-memory repository, a TTS object that records each text and
 * writes a 64-byte file per request, and a player that records each path and reports Started at
 * once. The test inserts one generated scenario with a single exercise and calls load. It polls
 * until a file has been played, then checks the presentation, the synthesized texts, the played
 * path and the unread flag. Last it drives the finish path: a next tap on the only exercise opens
 * the finish dialog, and dismissing that dialog asks to leave for the list.
 */
package com.zalvoza.translator.features.scenariopractice

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent
import com.zalvoza.translator.features.scenariopractice.persistence.InMemoryScenarioPracticeStore
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.pipeline.NoopScenarioPracticePlaybackOpusGate
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeAudioService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackController
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailViewModel
import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinator
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import com.zalvoza.translator.services.tts.TTSStoredAudioFile
import com.zalvoza.translator.services.tts.TTSSynthesis
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Opening a generated scenario: it is marked read, its exercise's audio is synthesized and played,
 * and the last exercise's next action opens the finish dialog, whose dismissal leaves the page.
 */
@RunWith(RobolectricTestRunner::class)
class ScenarioPracticeDetailTest {
    /**
     * JUnit makes a new test instance for each test method, so every run gets its own temporary
     * directory.
     */
    private val directory: File = Files.createTempDirectory("scenario-detail").toFile()

    @After
    fun tearDown() {
        // Removes the TTS files and the repository's audio directory, which both live under this
        // directory.
        directory.deleteRecursively()
    }

    @Test
    fun openedScenarioPlaysItsExerciseAudioAndFinishesThroughTheDialog() = runBlocking<Unit> {
        // The repository and the audio service below share File(directory, "audio"), so the played
        // path can be checked against audio/<exercise id>.wav.
        val repository = ScenarioPracticeRepository(InMemoryScenarioPracticeStore(), audioDirectory = File(directory, "audio"))
        val sharedState = ScenarioPracticeSharedState(repository)
        // Only one exercise, so the first exercise is also the last, and its next action is the
        // finish action.
        val scenarioID = sharedState.insertGeneratedScenario(
            ScenarioPracticeGeneratedScenarioContent("Practice: coffee", "", 1, 4, 1, listOf(ScenarioPracticeGeneratedScenarioContent.Exercise("I love coffee.", "我爱咖啡。"))),
        )
        // CopyOnWriteArrayList because playback goes through a coordinator on Dispatchers.Default
        // while the test thread reads these lists.
        val synthesized = CopyOnWriteArrayList<String>()
        val tts = object : TTSServiceProtocol {
            override suspend fun synthesize(request: TTSRequest): TTSSynthesis {
                synthesized += request.text
                // The file is named after the request's item ID, but the player is later handed a
                // different path, the audio service's own file.
                val file = File(directory, "${request.itemID}-tts.wav").apply { writeBytes(ByteArray(64)) }
                return TTSSynthesis(request.itemID, TTSStoredAudioFile(file.path, file.length()), 1.0, null, request.text.length)
            }
        }
        val played = CopyOnWriteArrayList<String>()
        val player = object : AppAudioPlaying {
            // Set by the playback coordinator; playAudio calls it synchronously with Started, and
            // this player sends no other event.
            override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null
            override fun playAudio(filePath: String, token: AudioPlaybackToken, playbackTraceID: String?) {
                played += filePath
                onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Started(filePath, token))
            }
            // Stopping is a no-op; nothing in this test checks that playback stopped.
            override fun stopPlayback() = Unit
        }
        // Unconfined runs the view model's launched work on the calling thread until it first
        // suspends. The empty exerciseSwitchCooldownSleep means no cooldown wait happens.
        val viewModel = ScenarioPracticeDetailViewModel(
            scenarioID = scenarioID,
            repository = repository,
            audioService = ScenarioPracticeAudioService(repository, tts, File(directory, "audio")),
            playbackController = ScenarioPracticePlaybackController(
                AudioPlaybackCoordinator(player, CoroutineScope(SupervisorJob() + Dispatchers.Default)),
                NoopScenarioPracticePlaybackOpusGate,
            ),
            sharedState = sharedState,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            exerciseSwitchCooldownSleep = {},
        )

        // Part of the work load starts runs on the coordinator's Dispatchers.Default scope, so
        // nothing is asserted straight after load returns.
        viewModel.load()
        // Polls every 20 ms for up to 5 seconds until the player gets a file; if none arrives,
        // withTimeout throws TimeoutCancellationException and the test fails.
        withTimeout(5_000) { while (played.isEmpty()) delay(20) }

        val presentation = viewModel.presentation.value
        assertEquals("I love coffee.", presentation.currentExercise?.originalText)
        // Exercise 1 of 1, the single inserted exercise.
        assertEquals(1 to 1, presentation.progressExerciseNumber to presentation.progressExerciseTotal)
        // The next action is titled "完成" because the current exercise is the last one.
        assertEquals("完成", presentation.nextActionTitle)
        // Exactly one synthesis, and it used the original text, not the translation "我爱咖啡。".
        assertEquals(listOf("I love coffee."), synthesized.toList())
        // The played file is the one under audio/ named after the exercise ID, not the "-tts.wav"
        // file the TTS object wrote.
        assertTrue(played.single().endsWith("audio/${presentation.currentExercise?.id}.wav"))
        // single() also proves the inserted scenario is the only one in shared state.
        assertFalse(sharedState.scenarios.value.single().isUnread)

        // On the last exercise the tap opens the finish dialog instead of moving to another
        // exercise.
        viewModel.handleNextOrFinishTap()
        assertTrue(viewModel.presentation.value.isShowingFinishDialog)
        // Dismissing the dialog sets the flag that tells the screen to return to the scenario
        // list.
        viewModel.handleFinishDialogDismissRequest()
        assertTrue(viewModel.presentation.value.shouldExitToScenarioList)
    }
}
