/*
 * Runs scenario generation with real service classes. ScenarioPracticeLLMService is pointed either
 * at the StandInServer's /llm route or at a client object whose reply content is not a scenario.
 * It feeds ScenarioPracticeGenerationService, which writes through shared state into an in-memory
 * repository. The first test checks that a good reply lands as one unread, non-preset scenario
 * with exercises ordered 0, 1, 2. The second checks that a malformed reply leaves one Failed
 * status item and no scenario. The third checks that an exercise's audio is synthesized into the
 * audio directory, its file name stored, and the cached file returned on the next call.
 */
package com.zalvoza.translator.features.scenariopractice

import com.zalvoza.translator.features.scenariopractice.persistence.InMemoryScenarioPracticeStore
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeAudioService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationService
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeGenerationStatusPhase
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMService
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPClient
import com.zalvoza.translator.services.llm.shared.LiteLLMHTTPResponse
import com.zalvoza.translator.services.tts.TTSAudioFileStore
import com.zalvoza.translator.services.tts.TTSService
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/**
 * Generation as the composition joins it (LLM service → generation service → shared state →
 * repository), through the stand-in LLM; and an exercise's audio by TTS through the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ScenarioPracticeGenerationTest {
    /**
     * url() supplies the base address for the /llm and /tts/speech routes used in the tests;
     * tearDown stops the server.
     */
    private val server = StandInServer.start(0)
    private val directory: File = Files.createTempDirectory("scenario-practice").toFile()
    private val store = InMemoryScenarioPracticeStore()
    /**
     * The audio service in the third test gets the same File(directory, "audio"), so the path it
     * returns and the name the repository stores agree.
     */
    private val repository = ScenarioPracticeRepository(store, audioDirectory = File(directory, "audio"))
    private val sharedState = ScenarioPracticeSharedState(repository)
    /**
     * Toasts are dropped; these tests check state, not messages.
     */
    private val toastSink = object : AppToastSink {
        override fun show(toast: AppToastModel) = Unit
    }
    /**
     * Every test uses the word "coffee" from a translation; that word is what the Failed status
     * item shows as its display word.
     */
    private val request = ScenarioPracticeLLMRequest("coffee", "I love coffee", null, ScenarioPracticeLLMRequest.Source.Translation)

    @After
    fun tearDown() {
        server.stop()
        directory.deleteRecursively()
    }

    /**
     * The success-status sleep is replaced with a no-op, so startGeneration does not pause after
     * storing a scenario.
     */
    private fun generationService(llmService: ScenarioPracticeLLMService) =
        ScenarioPracticeGenerationService(llmService, sharedState, toastSink, successStatusSleep = {})

    @Test
    fun generationStoresTheLlmScenarioAsAnUnreadGeneratedOne() = runBlocking {
        // The configuration is made by ScenarioPracticeComposition.makeLLMConfiguration and aimed
        // at the server's /llm route.
        val llm = ScenarioPracticeLLMService(ScenarioPracticeComposition.makeLLMConfiguration("test-key", "${server.url()}/llm"))

        // startGeneration is awaited here, so the assertions below can read shared state and the
        // repository directly.
        generationService(llm).startGeneration(request)

        val scenario = sharedState.scenarios.value.single()
        assertEquals("Practice: coffee", scenario.title)
        // A generated scenario starts unread and is not a system preset, and that one unread
        // scenario makes hasUnreadScenarios true.
        assertTrue(scenario.isUnread && !scenario.isSystemPreset)
        assertTrue(sharedState.hasUnreadScenarios.value)
        val exercises = repository.loadExercises(scenario.id)
        // The server's reply gives three exercises, stored with orderIndex 0, 1 and 2 in that
        // order.
        assertEquals(listOf(0, 1, 2), exercises.map { it.orderIndex })
        assertEquals("I want to use the word coffee today.", exercises.first().originalText)
    }

    @Test
    fun malformedReplyMarksTheGenerationFailedAndStoresNothing() = runBlocking {
        // The configured address is only a setting; requests passed to the client object below all
        // get its fixed reply.
        val llm = ScenarioPracticeLLMService(
            AIServiceConfiguration.makeScenarioPracticeLLMConfiguration("test-key", "http://127.0.0.1:9"),
            object : LiteLLMHTTPClient {
                // HTTP 200 with a chat-style choices body whose message content is plain text, so
                // the request itself succeeds and only reading a scenario from the reply can fail.
                override suspend fun data(request: okhttp3.Request) =
                    LiteLLMHTTPResponse("""{"choices":[{"message":{"content":"not a scenario"}}]}""".toByteArray(), 200)
            },
        )

        // The failure does not escape startGeneration; the assertions below find it recorded as a
        // status item.
        generationService(llm).startGeneration(request)

        // Exactly one status item, the one for this request.
        val status = sharedState.generationStatusItems.value.single()
        assertEquals(ScenarioPracticeGenerationStatusPhase.Failed, status.phase)
        assertEquals("coffee", status.displayWord)
        assertTrue(sharedState.scenarios.value.isEmpty())
        // After failing, the generation no longer counts as active.
        assertTrue(!sharedState.hasActiveScenarioPracticeGeneration.value)
    }

    @Test
    fun exerciseAudioIsSynthesizedOnceThenServedFromItsCachedFile() = runBlocking {
        val llm = ScenarioPracticeLLMService(ScenarioPracticeComposition.makeLLMConfiguration("test-key", "${server.url()}/llm"))
        // Generates first so the repository holds an exercise with a stored ID to synthesize audio
        // for.
        generationService(llm).startGeneration(request)
        val exercise = repository.loadExercises(sharedState.scenarios.value.single().id).first()
        // The TTS service keeps its own files under tts/, apart from the audio/ directory the
        // audio service fills; the last assertion counts files in tts/.
        val audioService = ScenarioPracticeAudioService(
            repository = repository,
            ttsService = TTSService(
                configuration = AIServiceConfiguration.makeTTSConfiguration("test-key", "${server.url()}/tts/speech"),
                fileStore = TTSAudioFileStore(File(directory, "tts")),
            ),
            audioDirectory = File(directory, "audio"),
        )

        // First call: the exercise has no cached path yet, so the file is synthesized and saved as
        // audio/<exercise id>.wav.
        val path = audioService.prepareAudioFile(exercise)

        assertEquals(File(directory, "audio/${exercise.id}.wav").path, path)
        assertTrue(File(path).length() > 44)
        // Reloads the exercise so it carries the cachedAudioRelativePath written by the first
        // call.
        val stored = repository.loadExercises(exercise.scenarioID).first()
        // Only the file name is stored, relative to the audio directory.
        assertEquals("${exercise.id}.wav", stored.cachedAudioRelativePath)
        // The cached file is served as it is: no second synthesis lands in the TTS directory.
        assertEquals(path, audioService.prepareAudioFile(stored))
        // listFiles returns null when tts/ is not a directory, and orEmpty makes the count 0 in
        // that case.
        assertEquals(0, File(directory, "tts").listFiles().orEmpty().count { it.isFile })
    }
}
