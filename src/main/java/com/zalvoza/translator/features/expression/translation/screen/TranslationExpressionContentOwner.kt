/*
 * Turns the translation view model's state flows into four display projections (timestamp,
 * history, controls and overlay) and exposes history actions for the screen. Each projection state
 * is seeded synchronously from the view model's current values, so it is populated at
 * construction. Coroutines started in init then keep each projection current as its source flows
 * change. A refresh controller advances the timestamp projection only while the page context
 * reports the app active and the history visible. cancel() stops the collectors, the refresh
 * controller and the view model.
 */
package com.zalvoza.translator.features.expression.translation.screen

import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryTimestampRefreshController
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPageContext
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPresentationProjectionState
import com.zalvoza.translator.features.expression.translation.viewmodels.TranslationExpressionViewModel
import com.zalvoza.translator.shared.text.HistoryTextTokenizationCache

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The caller supplies the scope that hosts every collector and the refresh loop. This owner also
 * cancels the view model it is given, so it must not be shared with another owner.
 */
class TranslationExpressionContentOwner(
    val viewModel: TranslationExpressionViewModel,
    tokenizationCache: HistoryTextTokenizationCache = HistoryTextTokenizationCache.shared,
    private val timestampNowProvider: () -> Instant = { Instant.now() },
    historyTimestampRefreshIntervalMillis: Long = 60_000,
    historyTimestampSleep: suspend (Long) -> Unit = { delay(it) },
    private val scope: CoroutineScope,
) {
    val hasHistory: StateFlow<Boolean>
    // Seeded from the current segments so hasHistory is correct before the collector below first
    // runs.
    private val mutableHasHistory = MutableStateFlow(viewModel.viewState.value.segments.isNotEmpty())

    val inactivityBannerMessage: StateFlow<String?>
    private val mutableInactivityBannerMessage = MutableStateFlow(viewModel.inactivityBannerMessage)

    // Holds the clock reading that history rows use for relative times; only the refresh
    // controller's callback moves it forward.
    val timestampState = ExpressionPresentationProjectionState(timestampNowProvider())
    // Built eagerly from the current state and word selection, using the same factory path as the
    // collector, so the first frame matches later updates.
    val historyState = ExpressionPresentationProjectionState(
        TranslationExpressionProjectionFactory.historyProjection(
            TranslationExpressionProjectionFactory.historyInputs(
                state = viewModel.viewState.value,
                selectedWordSelection = viewModel.selectedWordSelection.value,
            ),
            tokenizationCache = tokenizationCache,
        ),
    )
    val controlState = ExpressionPresentationProjectionState(
        TranslationExpressionProjectionFactory.controlProjection(
            TranslationExpressionProjectionFactory.controlInputs(
                state = viewModel.viewState.value,
                effectiveLanguageConfiguration = viewModel.effectiveLanguageConfiguration.value,
            ),
        ),
    )
    val overlayState = ExpressionPresentationProjectionState(
        TranslationOverlayProjection(
            selectedWordSelection = viewModel.selectedWordSelection.value,
            isLanguageSelectionPanelPresented = viewModel.isLanguageSelectionPanelPresented.value,
            draftLanguageConfiguration = viewModel.draftLanguageConfiguration.value,
            isLanguageExitConfirmationPresented = viewModel.isLanguageExitConfirmationPresented.value,
        ),
    )

    // Each tick stamps timestampState with a fresh reading from timestampNowProvider; the interval
    // and sleep are injectable, so tests can drive ticks without real delays.
    private val timestampRefreshController = ExpressionHistoryTimestampRefreshController(
        scope = scope,
        refreshIntervalMillis = historyTimestampRefreshIntervalMillis,
        sleep = historyTimestampSleep,
        refresh = {
            timestampState.update(timestampNowProvider())
        },
    )
    // Keeps the collector jobs so cancel() can stop exactly those jobs rather than the whole
    // caller-owned scope.
    private val jobs = mutableListOf<Job>()

    init {
        hasHistory = mutableHasHistory.asStateFlow()
        inactivityBannerMessage = mutableInactivityBannerMessage.asStateFlow()

        // UNDISPATCHED starts collecting on the constructing thread before launch returns, instead
        // of waiting for the scope's dispatcher.
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            viewModel.viewState.collect { state ->
                mutableHasHistory.value = state.segments.isNotEmpty()
                mutableInactivityBannerMessage.value = state.inactivityNoticeMessage
            }
        }
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Because both sources are StateFlows and always hold a value, combine emits at once
            // and then whenever either side changes, rebuilding the history projection.
            combine(viewModel.viewState, viewModel.selectedWordSelection) { state, selectedSelection ->
                TranslationExpressionProjectionFactory.historyInputs(
                    state = state,
                    selectedWordSelection = selectedSelection,
                )
            }.collect { inputs ->
                historyState.update(
                    newValue = TranslationExpressionProjectionFactory.historyProjection(
                        inputs = inputs,
                        tokenizationCache = tokenizationCache,
                    ),
                )
            }
        }
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Control projection depends on both the state and the effective language
            // configuration, so a change to either recomputes it.
            combine(viewModel.viewState, viewModel.effectiveLanguageConfiguration) { state, configuration ->
                TranslationExpressionProjectionFactory.controlInputs(
                    state = state,
                    effectiveLanguageConfiguration = configuration,
                )
            }.collect { inputs ->
                controlState.update(TranslationExpressionProjectionFactory.controlProjection(inputs))
            }
        }
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // All four overlay inputs are combined, so toggling any panel, draft or selection
            // produces a new overlay projection.
            combine(
                viewModel.selectedWordSelection,
                viewModel.isLanguageSelectionPanelPresented,
                viewModel.draftLanguageConfiguration,
                viewModel.isLanguageExitConfirmationPresented,
            ) { selectedSelection, isSelectionPresented, draftConfiguration, isExitConfirmationPresented ->
                TranslationOverlayProjection(
                    selectedWordSelection = selectedSelection,
                    isLanguageSelectionPanelPresented = isSelectionPresented,
                    draftLanguageConfiguration = draftConfiguration,
                    isLanguageExitConfirmationPresented = isExitConfirmationPresented,
                )
            }.collect { projection ->
                overlayState.update(projection)
            }
        }
    }

    fun dismissInactivityBanner() {
        viewModel.dismissInactivityBanner()
    }

    fun updatePageContext(context: ExpressionPageContext) {
        // Both flags are forwarded on every call; the controller decides whether ticking runs.
        timestampRefreshController.setAppActive(context.isAppActive)
        timestampRefreshController.setHistoryVisible(context.isHistoryVisible)
    }

    // Deletion is wrapped in a request so the segment is deleted only when the request is carried
    // out, not when it is made.
    fun makeDeleteRequest(id: String) = ExpressionHistoryDeletionRequest.deleteRecord {
        viewModel.deleteSegment(id)
    }

    // Returns null when there is no history, so no delete-all action is offered for an empty list.
    fun makeDeleteAllRequest(): ExpressionHistoryDeletionRequest? {
        if (!hasHistory.value) {
            return null
        }
        return ExpressionHistoryDeletionRequest.deleteAll {
            viewModel.deleteAllHistory()
        }
    }

    suspend fun deleteAllHistory(): Boolean {
        return viewModel.deleteAllHistory()
    }

    suspend fun clearAllHistoryForSettings(): Boolean {
        // With no history, reports success without calling the view model.
        return if (hasHistory.value) {
            viewModel.clearAllHistoryForSettings()
        } else {
            true
        }
    }

    fun cancel() {
        // Collectors are stopped first so no further projection updates happen; clearing the list
        // makes a second call cancel no collector jobs.
        jobs.forEach { it.cancel() }
        jobs.clear()
        timestampRefreshController.cancel()
        // The owner ends the view model's work as well.
        viewModel.cancel()
    }
}
