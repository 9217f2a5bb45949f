/*
 * Keeps the correction screen's presentation state in step with its view model and a clock. Each
 * projection state is first seeded from the view model's current values. After that, collectors
 * started in init push fresh projections whenever the view state or the word selection changes.
 * The timestamp state is refreshed by a controller, and updatePageContext tells that controller
 * whether the app is active and the history is visible. The deletion helpers wrap view-model
 * calls, and cancel stops the collectors, the refresher and the view model.
 */
package com.zalvoza.translator.features.expression.correction.screen

import com.zalvoza.translator.features.expression.correction.viewmodels.CorrectionExpressionViewModel
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryTimestampRefreshController
import com.zalvoza.translator.features.expression.shell.components.panel.ExpressionControlPanelPresentation
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPageContext
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPresentationProjectionState
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.time.Instant

class CorrectionExpressionContentOwner(
    val viewModel: CorrectionExpressionViewModel,
    tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared,
    timestampNowProvider: () -> Instant = { Instant.now() },
    historyTimestampRefreshIntervalMillis: Long = 60_000L,
    historyTimestampSleep: suspend (Long) -> Unit = { delay(it) },
    private val scope: CoroutineScope
) {
    // The parameter is kept as a property because the refresh lambda below runs long after
    // construction and reads it through this.
    private val timestampNowProvider = timestampNowProvider
    // This is seeded from the current segments so that hasHistory and makeDeleteAllRequest are
    // correct before the first collection runs; it is true only when at least one segment exists.
    private val mutableHasHistory = MutableStateFlow(viewModel.viewState.value.segments.isNotEmpty())
    val hasHistory: StateFlow<Boolean> = mutableHasHistory.asStateFlow()
    private val mutableInactivityBannerMessage = MutableStateFlow(viewModel.inactivityBannerMessage)
    val inactivityBannerMessage: StateFlow<String?> = mutableInactivityBannerMessage.asStateFlow()
    // This starts at the construction time and afterwards changes only when the refresh controller
    // ticks.
    val timestampState: ExpressionPresentationProjectionState<Instant> =
        ExpressionPresentationProjectionState(timestampNowProvider())
    // The history projection depends on both the view state and the selected word, and it shares
    // one tokenization cache across rebuilds.
    val historyState: ExpressionPresentationProjectionState<CorrectionHistoryProjection> =
        ExpressionPresentationProjectionState(
            CorrectionExpressionProjectionFactory.historyProjection(
                inputs = CorrectionExpressionProjectionFactory.historyInputs(
                    state = viewModel.viewState.value,
                    selectedWordSelection = viewModel.selectedWordSelection.value
                ),
                tokenizationCache = tokenizationCache
            )
        )
    val controlState: ExpressionPresentationProjectionState<ExpressionControlPanelPresentation> =
        ExpressionPresentationProjectionState(
            CorrectionExpressionProjectionFactory.controlProjection(
                inputs = CorrectionExpressionProjectionFactory.controlInputs(state = viewModel.viewState.value)
            )
        )
    val overlayState: ExpressionPresentationProjectionState<CorrectionOverlayProjection> =
        ExpressionPresentationProjectionState(
            CorrectionOverlayProjection(selectedWordSelection = viewModel.selectedWordSelection.value)
        )
    // On each tick, the controller's refresh callback stamps timestampState with the current time
    // from the provider; the default interval is 60_000 ms, waited out through the injected sleep.
    private val timestampRefreshController = ExpressionHistoryTimestampRefreshController(
        scope = scope,
        refreshIntervalMillis = historyTimestampRefreshIntervalMillis,
        sleep = historyTimestampSleep,
        refresh = {
            timestampState.update(this.timestampNowProvider())
        }
    )
    // The collector jobs are kept here so cancel can stop them without cancelling the shared
    // scope.
    private val jobs = mutableListOf<Job>()

    init {
        // Starting UNDISPATCHED runs the collector in the caller up to its first suspension, so
        // each current value is applied before init returns.
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.viewState.collect { uiState ->
                mutableHasHistory.value = uiState.segments.isNotEmpty()
                mutableInactivityBannerMessage.value = uiState.inactivityNoticeMessage
            }
        }

        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // combine re-emits whenever either source emits, so a selection change alone rebuilds
            // the history projection with the latest view state.
            combine(
                viewModel.viewState,
                viewModel.selectedWordSelection
            ) { uiState, activeSelection ->
                CorrectionExpressionProjectionFactory.historyInputs(
                    state = uiState,
                    selectedWordSelection = activeSelection
                )
            }.collect { inputs ->
                historyState.update(
                    CorrectionExpressionProjectionFactory.historyProjection(
                        inputs = inputs,
                        tokenizationCache = tokenizationCache
                    )
                )
            }
        }

        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.viewState.collect { uiState ->
                controlState.update(
                    CorrectionExpressionProjectionFactory.controlProjection(
                        inputs = CorrectionExpressionProjectionFactory.controlInputs(
                            state = uiState
                        )
                    )
                )
            }
        }

        // The overlay depends only on the selection, so view-state changes leave it untouched.
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.selectedWordSelection.collect { activeSelection ->
                overlayState.update(
                    CorrectionOverlayProjection(selectedWordSelection = activeSelection)
                )
            }
        }
    }

    fun dismissInactivityBanner() {
        viewModel.dismissInactivityBanner()
    }

    // Both flags are forwarded on every call, so the controller always sees the latest pair from
    // the page.
    fun updatePageContext(context: ExpressionPageContext) {
        timestampRefreshController.setAppActive(context.isAppActive)
        timestampRefreshController.setHistoryVisible(context.isHistoryVisible)
    }

    // The deletion is deferred: deleteSegment runs only when the returned request is carried out,
    // not when it is made.
    fun makeDeleteRequest(id: String): ExpressionHistoryDeletionRequest =
        ExpressionHistoryDeletionRequest.deleteRecord {
            viewModel.deleteSegment(id)
        }

    // Returning null when there is no history lets callers offer no delete-all action; hasHistory
    // can trail viewState until the first collector catches up.
    fun makeDeleteAllRequest(): ExpressionHistoryDeletionRequest? {
        if (!hasHistory.value) {
            return null
        }
        return ExpressionHistoryDeletionRequest.deleteAll {
            viewModel.deleteAllHistory()
        }
    }

    // Unlike makeDeleteAllRequest, this skips the hasHistory check and returns the view model's
    // result directly.
    suspend fun deleteAllHistory(): Boolean = viewModel.deleteAllHistory()

    // With no history, the view model is not called and the result reports success, for example
    // true for an empty list.
    suspend fun clearAllHistoryForSettings(): Boolean {
        if (hasHistory.value) {
            return viewModel.clearAllHistoryForSettings()
        }
        return true
    }

    // The list is cleared after cancelling, so a second cancel finds no jobs; the states keep
    // their last values afterwards.
    fun cancel() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        timestampRefreshController.cancel()
        viewModel.cancel()
    }
}
