/*
 * Builds the scenario practice feature by wiring a Room-backed store into a repository, which the
 * shared state, startup loader and audio service all hold. It then adds generation, playback,
 * feedback-sound and follow-reading services and passes them all into one ScenarioPracticeFeature.
 * Content loading is handed to the feature as a lambda rather than run during construction. If any
 * step inside the try throws, the caller still gets a feature, but its shared state has no
 * repository. Private helpers supply the audio directory under the app's files folder and a
 * default seed loader that reads a bundled JSON asset.
 */
package com.zalvoza.translator.features.scenariopractice

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import com.zalvoza.translator.features.scenariopractice.persistence.RoomScenarioPracticeStore
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeAudioFileRemover
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeContentVersionStoring
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeDataStoreContentVersionStore
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeDatabase
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRemoteSystemContentProviding
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeSeedLoader
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeStartupLoader
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeStore
import com.zalvoza.translator.features.scenariopractice.pipeline.ResourceScenarioPracticeFeedbackSoundResolver
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeAudioService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeFeedbackSoundResolving
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationServicing
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackController
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackControlling
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackOpusGating
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingSessionCoordinating
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingSessionCoordinator
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.audio.AppAudioOwnerCoordinating
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinating
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMConfiguration
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMService
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.services.recognition.RecognitionSessionCoordinating
import com.zalvoza.translator.services.tts.TTSServiceProtocol
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import java.io.File
import kotlinx.coroutines.flow.SharedFlow

/**
 * The preferences DataStore delegate stores its file under this name, so a different name points
 * it at a different file and any content version saved under the old name would no longer be read.
 */
private const val contentVersionDataStoreFileName = "scenario-practice-content-version.preferences_pb"

/**
 * Declared once at top level so every makeFeature call reads the same DataStore;
 * preferencesDataStore expects a single instance per file within a process.
 */
private val Context.scenarioPracticeContentVersionDataStore by preferencesDataStore(
    name = contentVersionDataStoreFileName
)

object ScenarioPracticeComposition {
    // Both the repository and the audio service receive a File built from this name, so they agree
    // on where the TTS audio files live.
    private const val scenarioPracticeAudioDirectoryName = "ScenarioPracticeTTSAudio"
    // The path is relative to the app's assets folder and is read only by the default seed loader.
    private const val scenarioPracticeSeedAssetPath = "ScenarioPractice/scenario_practice_seed.json"

    // Default argument expressions, including makeDefaultSeedLoader and the DataStore-backed
    // version store, are evaluated before the body runs. That puts them outside the try below.
    // Callers can override the seed loader, content version store, analytics tracker and serial
    // number provider; the optional presenters and coordinators default to null.
    fun makeFeature(
        context: Context,
        recognitionService: RecognitionSessionCoordinating,
        ttsService: TTSServiceProtocol,
        llmConfiguration: ScenarioPracticeLLMConfiguration,
        audioPlaybackCoordinator: AudioPlaybackCoordinating,
        playbackOpusGate: ScenarioPracticePlaybackOpusGating,
        appAudioOwnerCoordinator: AppAudioOwnerCoordinating,
        toastSink: AppToastSink,
        seedLoader: suspend () -> ScenarioPracticeSystemContent = makeDefaultSeedLoader(context),
        remoteContentProvider: ScenarioPracticeRemoteSystemContentProviding? = null,
        contentVersionStore: ScenarioPracticeContentVersionStoring = ScenarioPracticeDataStoreContentVersionStore(
            context.scenarioPracticeContentVersionDataStore
        ),
        readinessPresenter: JieliDeviceReadinessPresenting? = null,
        networkPreflightPresenter: NetworkPreflightPresenter? = null,
        recognitionLifecycleCoordinator: AppRecognitionLifecycleCoordinator? = null,
        analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
        deviceSerialNumberProvider: () -> String? = { null },
        detailDismissRequestEvents: SharedFlow<Unit>? = null
    ): ScenarioPracticeFeature {
        // These vals are declared without initializers and each is assigned exactly once inside
        // the try, which Kotlin's definite-assignment check enforces.
        val store: ScenarioPracticeStore
        val repository: ScenarioPracticeRepository
        val startupLoader: ScenarioPracticeStartupLoader
        val audioService: ScenarioPracticeAudioService
        val followReadingSessionCoordinator: ScenarioPracticeFollowReadingSessionCoordinating
        val generationService: ScenarioPracticeGenerationServicing
        val sharedState: ScenarioPracticeSharedState
        val playbackController: ScenarioPracticePlaybackControlling
        val feedbackSoundResolver: ScenarioPracticeFeedbackSoundResolving
        return try {
            val database = ScenarioPracticeDatabase.build(context)
            store = RoomScenarioPracticeStore(database.scenarioPracticeDao())
            repository = ScenarioPracticeRepository(
                store = store,
                audioFileRemover = ScenarioPracticeAudioFileRemover(),
                audioDirectory = scenarioPracticeAudioDirectory(context)
            )
            // The generation service below receives this same instance, and the bootstrap lambda
            // refreshes it, so generated and loaded content both land in one shared state.
            sharedState = ScenarioPracticeSharedState(repository)
            // Only the startup loader is given the seed loader, the remote provider and the
            // content version store; constructing it here does not start loading.
            startupLoader = ScenarioPracticeStartupLoader(
                repository = repository,
                seedLoader = seedLoader,
                remoteContentProvider = remoteContentProvider,
                contentVersionStore = contentVersionStore
            )
            // scenarioPracticeAudioDirectory is called again here and returns a new File for the
            // same path the repository received.
            audioService = ScenarioPracticeAudioService(
                repository = repository,
                ttsService = ttsService,
                audioDirectory = scenarioPracticeAudioDirectory(context)
            )
            followReadingSessionCoordinator = ScenarioPracticeFollowReadingSessionCoordinator(
                service = recognitionService,
                toastSink = toastSink,
                appAudioOwnerCoordinator = appAudioOwnerCoordinator
            )
            // A new ScenarioPracticeLLMService is created from the configuration on each
            // makeFeature call rather than being shared.
            generationService = ScenarioPracticeGenerationService(
                service = ScenarioPracticeLLMService(llmConfiguration),
                sharedState = sharedState,
                toastSink = toastSink,
                analyticsTracker = analyticsTracker,
                deviceSerialNumberProvider = deviceSerialNumberProvider
            )
            // The Opus gate is passed in from the caller, so the decision about Opus playback is
            // not made in this composition.
            playbackController = ScenarioPracticePlaybackController(
                audioPlaybackCoordinator = audioPlaybackCoordinator,
                opusGate = playbackOpusGate
            )
            // Needs the context so that feedback sounds can be resolved from the app's resources.
            feedbackSoundResolver = ResourceScenarioPracticeFeedbackSoundResolver(context)
            // startContentBootstrapAction runs only when the feature invokes it, not here. The startup
            // loader runs first so that the refresh reads the seeded or remote content it has just
            // stored.
            ScenarioPracticeFeature(
                sharedState = sharedState,
                scenarioGenerator = generationService,
                repository = repository,
                audioService = audioService,
                playbackController = playbackController,
                feedbackSoundResolver = feedbackSoundResolver,
                followReadingSessionCoordinator = followReadingSessionCoordinator,
                toastSink = toastSink,
                readinessPresenter = readinessPresenter,
                networkPreflightPresenter = networkPreflightPresenter,
                recognitionLifecycleCoordinator = recognitionLifecycleCoordinator,
                detailDismissRequestEvents = detailDismissRequestEvents,
                startContentBootstrapAction = {
                    startupLoader.start()
                    sharedState.refresh()
                }
            )
        } catch (_: Throwable) {
            // Fall back to a feature without a repository if any dependency fails to build.
            ScenarioPracticeFeature(sharedState = ScenarioPracticeSharedState(null))
        }
    }

    // Forwards the key and base URL unchanged to AIServiceConfiguration; no checks are done here.
    fun makeLLMConfiguration(
        apiKey: String,
        liteLLMBaseUrl: String
    ): ScenarioPracticeLLMConfiguration {
        return AIServiceConfiguration.makeScenarioPracticeLLMConfiguration(
            apiKey = apiKey,
            liteLLMBaseUrl = liteLLMBaseUrl
        )
    }

    // Returns only the path <filesDir>/ScenarioPracticeTTSAudio. The directory is not created
    // here, so it can still be missing when first used.
    private fun scenarioPracticeAudioDirectory(context: Context): File {
        return File(context.filesDir, scenarioPracticeAudioDirectoryName)
    }

    // Returns a suspend lambda, so the asset is opened again on every invocation rather than once
    // when the feature is built. Inside, runCatching turns any failure to open or read the asset
    // into null, and that nullable text is what ScenarioPracticeSeedLoader receives. The use block
    // closes the reader after readText, whether reading succeeds or fails.
    private fun makeDefaultSeedLoader(context: Context): suspend () -> ScenarioPracticeSystemContent {
        return {
            ScenarioPracticeSeedLoader {
                runCatching {
                    context.assets.open(scenarioPracticeSeedAssetPath)
                        .bufferedReader()
                        .use { reader -> reader.readText() }
                }.getOrNull()
            }.load()
        }
    }
}
