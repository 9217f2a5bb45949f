/*
 * Builds the scenario practice feature twice over the same application context to check how
 * built-in content is first loaded and then replaced. The first build has no remote provider, so
 * bootstrap loads the seed, and the test then gives one exercise a cached audio file. The second
 * build points an HTTP provider at the server with a higher content version. The test checks that
 * the unchanged exercise keeps its id, its cached path and its file.
 */
package com.zalvoza.translator.features.scenariopractice

import com.zalvoza.translator.features.scenariopractice.persistence.HttpScenarioPracticeRemoteSystemContentProvider
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRemoteSystemContentProviding
import com.zalvoza.translator.features.scenariopractice.pipeline.NoopScenarioPracticePlaybackOpusGate
import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinator
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.audio.NoopAppAudioOwnerCoordinator
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.recognition.RecognitionSessionEvent
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.services.tts.TTSRequest
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/**
 * Built-in content as ScenarioPracticeComposition joins it (Room store, DataStore version, the
 * shipped seed asset): the seed at first launch, then the stand-in's newer remote content.
 */
@RunWith(RobolectricTestRunner::class)
class ScenarioPracticeContentTest {
    /**
     * Port 0 takes a free port; JUnit makes a new instance, and so a new server, for each test.
     */
    private val server = StandInServer.start(0)
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
        // The content version is a JVM-wide property, so it is cleared here and later tests don't
        // see version 2.
        System.clearProperty("standin.scenarioPractice.contentVersion")
    }

    /**
     * Only the remote provider differs between builds; recognition stays idle, playback does
     * nothing and toasts are dropped.
     */
    private fun makeFeature(remoteContentProvider: ScenarioPracticeRemoteSystemContentProviding?) =
        ScenarioPracticeComposition.makeFeature(
            context = context,
            recognitionService = object : RecognitionSessionCoordinating {
                override val state = MutableStateFlow<RecognitionSessionState>(RecognitionSessionState.Idle)
                override val events = MutableSharedFlow<RecognitionSessionEvent>()
                override suspend fun start(sourceLanguage: String?) = Unit
                override fun stop() = Unit
                override fun cancel() = Unit
            },
            ttsService = object : TTSServiceProtocol {
                // Any synthesis call throws, so content bootstrap must not synthesize speech.
                override suspend fun synthesize(request: TTSRequest) = error("no synthesis here")
            },
            llmConfiguration = ScenarioPracticeComposition.makeLLMConfiguration("test-key", "${server.url()}/llm"),
            audioPlaybackCoordinator = AudioPlaybackCoordinator(object : AppAudioPlaying {
                override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null
                override fun playAudio(filePath: String, token: AudioPlaybackToken, playbackTraceID: String?) = Unit
                override fun stopPlayback() = Unit
            }),
            playbackOpusGate = NoopScenarioPracticePlaybackOpusGate,
            appAudioOwnerCoordinator = NoopAppAudioOwnerCoordinator(),
            toastSink = object : AppToastSink {
                override fun show(toast: AppToastModel) = Unit
            },
            remoteContentProvider = remoteContentProvider,
        )

    @Test
    fun seedAtFirstLaunchThenNewerRemoteContentKeepsUnchangedExercisesAndTheirAudio() = runBlocking {
        // With no provider, bootstrap has only the seed asset to load.
        val firstLaunch = makeFeature(remoteContentProvider = null)
        firstLaunch.startContentBootstrap()
        // The seed's scenarios come back in this order.
        assertEquals(
            listOf("coffee_shop", "asking_directions", "hotel_check_in"),
            firstLaunch.sharedState.scenarios.value.map { it.key },
        )
        // Bootstrap is expected to leave a repository; requireNotNull fails the test otherwise.
        val repository = requireNotNull(firstLaunch.repository)
        val exercise = repository.loadExercises("coffee_shop").first()
        // The audio lives under filesDir/ScenarioPracticeTTSAudio with the exercise id as its
        // name, and only that name is stored as the cached path.
        val audioFile = File(context.filesDir, "ScenarioPracticeTTSAudio/${exercise.id}.wav")
        audioFile.parentFile!!.mkdirs()
        audioFile.writeBytes(ByteArray(64))
        repository.updateExerciseCachedAudioPath(exercise.id, audioFile.name)

        // Set before the second build, so its bootstrap fetch meets version 2.
        System.setProperty("standin.scenarioPractice.contentVersion", "2")
        // Same context, so the second build shares the Room store and DataStore version written by
        // the first.
        val nextLaunch = makeFeature(
            HttpScenarioPracticeRemoteSystemContentProvider("${server.url()}/scenario-practice/config.json"),
        )
        nextLaunch.startContentBootstrap()

        val scenarios = nextLaunch.sharedState.scenarios.value
        // The newer content has four scenarios, all system presets and none marked unread.
        assertEquals(4, scenarios.size)
        assertTrue(scenarios.all { it.isSystemPreset && !it.isUnread })
        // The exercise keeps its id, its cached path and its file on disk after the update.
        val kept = requireNotNull(nextLaunch.repository).loadExercises("coffee_shop").first()
        assertEquals(exercise.id, kept.id)
        assertEquals(audioFile.name, kept.cachedAudioRelativePath)
        assertTrue(audioFile.exists())
    }
}
