/*
 * Builds the scenario practice detail page by creating one ScenarioPracticeDetailViewModel per
 * feature, scenario and scope, then turning its presentation state into side effects. Loading
 * starts once per view model; flags in the presentation trigger leaving the page and auto-closing
 * the finish dialog. Lifecycle events are forwarded to the view model as foreground changes, and
 * follow-reading appear and disappear calls bracket the view model's time on screen.
 */
package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature
import com.zalvoza.translator.features.scenariopractice.pipeline.NoopScenarioPracticePlaybackController
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailViewModel
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import kotlinx.coroutines.delay

/**
 * 训练详情页容器，负责页面 ViewModel 生命周期与顶层副作用编排。
 */
@Composable
fun ScenarioPracticeDetailScreen(
    feature: ScenarioPracticeFeature,
    scenarioID: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // 依赖切换时主动重建页面级编排器，避免跨页面复用旧会话状态。
    val viewModel = remember(feature, scenarioID, coroutineScope) {
        // Runs before the new view model is built, so the follow-reading coordinator's leftover
        // exit state is cleared before the new session can see it.
        feature.followReadingSessionCoordinator?.resetTransientExitState()
        ScenarioPracticeDetailViewModel(
        scenarioID = scenarioID,
        repository = feature.repository,
        audioService = feature.audioService,
        playbackController = feature.playbackController ?: NoopScenarioPracticePlaybackController,
        sharedState = feature.sharedState,
        scope = coroutineScope,
        toastSink = feature.toastSink,
        followReadingSession = feature.followReadingSessionCoordinator,
        feedbackSoundResolver = feature.feedbackSoundResolver,
        recognitionLifecycleCoordinator = feature.recognitionLifecycleCoordinator,
        readinessPresenter = feature.readinessPresenter
    )
    }
    // Recomposes on each presentation change; the effects below are keyed on single fields of it.
    val presentation by viewModel.presentation.collectAsState()

    // Keyed on the view model instance, so loading runs once for each rebuilt view model.
    LaunchedEffect(viewModel) {
        viewModel.load()
    }

    // Fires on each change of the flag, but only the true value navigates back.
    LaunchedEffect(presentation.shouldExitToScenarioList) {
        if (presentation.shouldExitToScenarioList) {
            onBack()
        }
    }

    // A change of the flag cancels the pending wait, so closing the dialog early stops the timer.
    LaunchedEffect(presentation.isShowingFinishDialog) {
        if (presentation.isShowingFinishDialog) {
            delay(3_000)
            // Reads the live state value, not the captured snapshot, before closing the dialog
            // after three seconds.
            if (viewModel.presentation.value.isShowingFinishDialog) {
                viewModel.handleFinishDialogDismissRequest()
            }
        }
    }

    DisposableEffect(viewModel, lifecycleOwner) {
        // 生命周期值挂到 ViewModel，便于后台和 resume 判定继续沿用原页面编排逻辑。
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.handleAppForegroundActivityChange(true)
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> viewModel.handleAppForegroundActivityChange(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the foreground flag from the current state at once: STARTED yields false, RESUMED
        // yields true.
        viewModel.handleAppForegroundActivityChange(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
        viewModel.handleFollowReadingAppear()
        // Leaving the page or swapping the view model reports background and disappear.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.handleAppForegroundActivityChange(false)
            viewModel.handleFollowReadingDisappear()
        }
    }

    AppInteractivePopGestureEnabled(onBack = onBack) {
        ScenarioPracticeDetailBody(
            modifier = modifier,
            viewModel = viewModel,
            onBack = onBack,
            presentation = presentation
        )
    }
}
