/*
 * Holds two tests. The first drives ScenarioPracticeFollowReadingSessionCoordinator with
 * FakeRecognition, whose speak pushes a SpeechStarted and a TranscriptFinalized event into a
 * buffered shared flow. The coordinator scores each final transcript against the current
 * exercise's words and sets Success or Failure with the matched token IDs. The second imports
 * three presets and one generated scenario into an in-memory repository and uses
 * ScenarioPracticeListViewModel to check list order, pin toggling, refusal to delete presets, and
 * removal of a generated scenario's cached audio. Sleeps that suspend forever and Unconfined
 * dispatchers keep timers from firing and let each action land before the next assertion.
 */
package com.zalvoza.translator.features.scenariopractice

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import com.zalvoza.translator.features.scenariopractice.persistence.InMemoryScenarioPracticeStore
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResult
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingSessionCoordinator
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeListViewModel
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticePendingDeletion
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.ASRTranscriptFinal
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Follow-reading's local scoring over recognition events, and the list's pin and delete rules.
 */
@RunWith(RobolectricTestRunner::class)
class ScenarioPracticeSessionAndListTest {
    /**
     * Implements the recognition interface with flows the test controls: start and stop change
     * state, and events come only from speak.
     */
    private class FakeRecognition : RecognitionSessionCoordinating {
        override val state = MutableStateFlow<RecognitionSessionState>(RecognitionSessionState.Idle)
        /**
         * The buffer lets both tryEmit calls in speak succeed while a collector is still handling
         * the first event; with no buffer, tryEmit fails whenever a subscriber cannot take the
         * value at once.
         */
        override val events = MutableSharedFlow<RecognitionSessionEvent>(extraBufferCapacity = 16)
        /**
         * Records the language the coordinator passed to start, checked as "en" after
         * startRecognition.
         */
        var startedLanguage: String? = null

        override suspend fun start(sourceLanguage: String?) {
            startedLanguage = sourceLanguage
            // Any start moves to Running under the same fixed session ID.
            state.value = RecognitionSessionState.Running("session-1")
        }

        override fun stop() {
            state.value = RecognitionSessionState.Idle
        }

        /**
         * cancel does the same as stop: both return to Idle.
         */
        override fun cancel() = stop()

        /**
         * Each call is one utterance: a SpeechStarted and then a final transcript in "en", both
         * tagged with the given itemID and with an event ID built from it.
         */
        fun speak(itemID: String, text: String) {
            events.tryEmit(RecognitionSessionEvent.AsrEvent(ASRServiceEvent.SpeechStarted(itemID, 0)))
            events.tryEmit(RecognitionSessionEvent.AsrEvent(ASRServiceEvent.TranscriptFinalized(ASRTranscriptFinal(text, "en", "event-$itemID", itemID))))
        }
    }

    @Test
    fun followReadingPassesOnlyWhenEveryTokenIsSpoken() = runBlocking<Unit> {
        val recognition = FakeRecognition()
        // Unconfined dispatchers handle each emitted event on the emitting thread, and the
        // assertions straight after each speak call depend on that. Sleeps that suspend forever
        // mean the inactivity and animation timers never run out during the test.
        val coordinator = ScenarioPracticeFollowReadingSessionCoordinator(
            service = recognition,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            inactivityCallbackDispatcher = Dispatchers.Unconfined,
            inactivitySleep = { awaitCancellation() },
            animationSleep = { awaitCancellation() },
        )
        // Five words, later matched against a transcript without the question mark.
        coordinator.updateCurrentExercise(
            ScenarioPracticeExercise(id = "e1", scenarioID = "s1", orderIndex = 0, originalText = "Is it far from here?", translatedText = "离这里远吗？"),
        )
        // startRecognition calls start on the recognition service, and FakeRecognition records the
        // language it receives.
        coordinator.startRecognition()
        assertEquals("en", recognition.startedLanguage)

        recognition.speak("1", "Is it far from here")
        assertEquals(ScenarioPracticeFollowReadingResult.Success, coordinator.state.value.result)
        val allTokens = coordinator.state.value.matchedSourceTokenIDs
        assertEquals(5, allTokens.size)

        // A later utterance is scored on its own: three of five words gives Failure, and the
        // matched set drops to those three, a subset of the earlier five and not added to them.
        recognition.speak("2", "is it far")
        assertEquals(ScenarioPracticeFollowReadingResult.Failure, coordinator.state.value.result)
        assertEquals(3, coordinator.state.value.matchedSourceTokenIDs.size)
        assertTrue(allTokens.containsAll(coordinator.state.value.matchedSourceTokenIDs))
        coordinator.close()
    }

    @Test
    fun presetsCannotBeDeletedGeneratedOnesGoWithTheirAudioAndTheLatestPinComesFirst() = runBlocking<Unit> {
        // This test makes its own temporary directory and deletes it at its last line.
        val audioDirectory: File = Files.createTempDirectory("scenario-audio").toFile()
        val repository = ScenarioPracticeRepository(InMemoryScenarioPracticeStore(), audioDirectory = audioDirectory)
        // Three presets keyed a, b and c; the list assertions show these keys used as scenario
        // IDs.
        repository.importSystemContent(
            ScenarioPracticeSystemContent(1, listOf("a", "b", "c").map { key ->
                ScenarioPracticeSystemContent.Scenario(key, "Preset $key", "", 1, 3, 1, listOf(ScenarioPracticeSystemContent.Exercise("Hello there friend.", "你好，朋友。")))
            }),
        )
        // The generated scenario's ID comes from the repository and is kept for the order and
        // deletion checks.
        val generatedID = repository.insertGeneratedScenario(
            ScenarioPracticeGeneratedScenarioContent("Generated", "", 1, 2, 1, listOf(ScenarioPracticeGeneratedScenarioContent.Exercise("Good morning.", "早上好。"))),
        )
        val generatedExercise = repository.loadExercises(generatedID).single()
        // Writes an 8-byte file named after the exercise ID and records that name as the cached
        // path, so a delete can be checked by the file being gone.
        val audioFile = File(audioDirectory, "${generatedExercise.id}.wav").apply { writeBytes(ByteArray(8)) }
        repository.updateExerciseCachedAudioPath(generatedExercise.id, audioFile.name)
        // With an Unconfined scope, refresh, togglePin and the delete calls update the flows
        // before the next assertion reads them.
        val viewModel = ScenarioPracticeListViewModel(ScenarioPracticeSharedState(repository), CoroutineScope(Dispatchers.Unconfined))
        viewModel.refresh()
        // With no pins, the generated scenario comes before the presets, and the presets keep
        // their a, b, c order.
        assertEquals(listOf(generatedID, "a", "b", "c"), viewModel.scenarios.value.map { it.id })

        // Pinning c and then b gives b, c: the latest pin leads, and the unpinned ones follow in
        // their base order.
        viewModel.togglePin("c")
        viewModel.togglePin("b")
        assertEquals(listOf("b", "c", generatedID, "a"), viewModel.scenarios.value.map { it.id })
        // Unpinning b returns it to the unpinned group in base order, after a, while c stays
        // pinned at the top.
        viewModel.togglePin("b")
        assertEquals(listOf("c", generatedID, "a", "b"), viewModel.scenarios.value.map { it.id })

        // A preset's delete request is ignored, so no pending deletion is set.
        viewModel.requestDelete("a")
        assertNull(viewModel.pendingDeletionScenario.value)
        // A generated scenario gets a pending deletion with its ID and title and waits for
        // confirmation.
        viewModel.requestDelete(generatedID)
        assertEquals(ScenarioPracticePendingDeletion(generatedID, "Generated"), viewModel.pendingDeletionScenario.value)
        // Confirming removes the scenario from the list and deletes its cached audio file from the
        // audio directory.
        viewModel.confirmDeletePendingScenario()
        assertEquals(listOf("c", "a", "b"), viewModel.scenarios.value.map { it.id })
        assertFalse(audioFile.exists())
        audioDirectory.deleteRecursively()
    }
}
