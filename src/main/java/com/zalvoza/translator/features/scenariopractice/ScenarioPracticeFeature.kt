/*
 * Ties the scenario practice screen to one shared state object and a set of optional services. The
 * shared state goes both to each expression entry owner it creates and, through the feature
 * itself, to the root view, so they all work on the same state. Startup work runs an injected
 * suspend action. Teardown closes the session coordinator and the playback controller when they
 * were supplied. Device disconnect events come straight from the readiness presenter.
 */
package com.zalvoza.translator.features.scenariopractice

import androidx.compose.runtime.Composable
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeAudioService
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeFeedbackSoundResolving
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticeGenerationServicing
import com.zalvoza.translator.features.scenariopractice.pipeline.ScenarioPracticePlaybackControlling
import com.zalvoza.translator.features.scenariopractice.screen.ScenarioPracticeExpressionEntryContentOwner
import com.zalvoza.translator.features.scenariopractice.screen.ScenarioPracticeRootView
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingSessionCoordinating
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.services.recognition.AppRecognitionLifecycleCoordinator
import com.zalvoza.translator.shared.AppToastSink
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.SharedFlow

class ScenarioPracticeFeature(
    val sharedState: ScenarioPracticeSharedState,
    @Suppress("unused") val scenarioGenerator: ScenarioPracticeGenerationServicing? = null,
    @Suppress("unused") val repository: ScenarioPracticeRepository? = null,
    @Suppress("unused") val audioService: ScenarioPracticeAudioService? = null,
    @Suppress("unused") val playbackController: ScenarioPracticePlaybackControlling? = null,
    @Suppress("unused") val feedbackSoundResolver: ScenarioPracticeFeedbackSoundResolving? = null,
    @Suppress("unused") val followReadingSessionCoordinator: ScenarioPracticeFollowReadingSessionCoordinating? = null,
    @Suppress("unused") val toastSink: AppToastSink? = null,
    @Suppress("unused") val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    @Suppress("unused") val networkPreflightPresenter: NetworkPreflightPresenter? = null,
    @Suppress("unused") val recognitionLifecycleCoordinator: AppRecognitionLifecycleCoordinator? = null,
    val detailDismissRequestEvents: SharedFlow<Unit>? = null,
    private val startContentBootstrapAction: suspend () -> Unit = {},
) {
    // Read again on every access, so it is null whenever no readiness presenter was supplied.
    val deviceDisconnectedEvents: SharedFlow<Unit>?
        get() = readinessPresenter?.deviceDisconnectedEvents

    // Only runs the injected action, whose default does nothing, so a feature built without one
    // returns at once.
    suspend fun startContentBootstrap() {
        startContentBootstrapAction()
    }

    // Each call makes a new owner around the same shared state instance, so changes made through
    // one owner show up in every other.
    fun makeExpressionEntryContentOwner(): ScenarioPracticeExpressionEntryContentOwner {
        return ScenarioPracticeExpressionEntryContentOwner(
            sharedState = sharedState,
        )
    }

    suspend fun clearGeneratedScenariosForSettings(): Boolean {
        // Any exception from clearing, other than cancellation, is reported as false rather than
        // thrown, so callers only ever see a success flag.
        return runCatching {
            // On success, the Boolean returned by the shared state is passed through unchanged.
            sharedState.clearGeneratedScenariosForSettings()
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    }

    // Closes the follow-reading coordinator first and the playback controller second, skipping
    // either one if it was not supplied.
    fun dispose() {
        followReadingSessionCoordinator?.close()
        playbackController?.close()
    }

    @Composable
    fun makeRootView(
        onBack: () -> Unit = {},
    ) {
        // Passes this feature to the root view so it can reach the state and services; onBack does
        // nothing unless the caller provides it.
        ScenarioPracticeRootView(
            feature = this,
            onBack = onBack,
        )
    }
}
