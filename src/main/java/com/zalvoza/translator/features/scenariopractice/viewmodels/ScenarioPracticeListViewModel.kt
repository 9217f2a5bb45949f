/*
 * Mirrors the shared scenario list into its own flow and runs a two-step delete confirmation. It
 * opens a scenario only after optional device-readiness and network checks, and builds the list of
 * generation statuses to display. Two collectors started in init recompute everything when the
 * shared scenarios or status items change, while refresh, togglePin and deleteScenario also copy
 * the latest list directly. Failed generations surface only while the screen is marked as visible
 * in the foreground. Once shown, they are reported back to the shared state as presented and stay
 * listed through a locally kept set of IDs.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeGenerationStatusItem
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeGenerationStatusPhase
import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppToastSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The toast sink, readiness presenter and network presenter default to null, and each step that
 * needs one is skipped when it is absent.
 */
class ScenarioPracticeListViewModel(
    private val sharedState: ScenarioPracticeSharedState,
    private val scope: CoroutineScope,
    private val toastSink: AppToastSink? = null,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val networkPreflightPresenter: NetworkPreflightPresenter? = null
) {
    private val mutableScenarios = MutableStateFlow<List<ScenarioPracticeScenario>>(emptyList())
    val scenarios: StateFlow<List<ScenarioPracticeScenario>> = mutableScenarios.asStateFlow()

    private val mutablePendingDeletionScenario =
        MutableStateFlow<ScenarioPracticePendingDeletion?>(null)
    val pendingDeletionScenario: StateFlow<ScenarioPracticePendingDeletion?> =
        mutablePendingDeletionScenario.asStateFlow()

    private val mutableGenerationStatusPresentations =
        MutableStateFlow<List<ScenarioPracticeGenerationStatusPresentation>>(emptyList())
    val generationStatusPresentations: StateFlow<List<ScenarioPracticeGenerationStatusPresentation>> =
        mutableGenerationStatusPresentations.asStateFlow()

    /**
     * Failed item IDs this instance has shown; needed because once shared state marks a failure
     * presented it no longer passes the newly-presented filter, yet it should remain in the list.
     * Nothing removes entries.
     */
    private val visibleFailedGenerationStatusIDs = linkedSetOf<String>()
    private var isGenerationStatusVisibleInForeground = false

    init {
        scope.launch {
            sharedState.scenarios.collect { allScenarios ->
                mutableScenarios.value = allScenarios
                // Recomputed here too because the " #n" suffixes depend on the current scenario
                // titles.
                refreshGenerationStatusPresentations()
            }
        }
        scope.launch {
            sharedState.generationStatusItems.collect {
                refreshGenerationStatusPresentations()
            }
        }
    }

    suspend fun load(bootstrap: suspend () -> Unit = {}) {
        bootstrap()
        refresh()
    }

    suspend fun refresh() {
        sharedState.refresh()
        // Copied directly so the list is current as soon as refresh returns, without waiting for
        // the collector.
        mutableScenarios.value = sharedState.scenarios.value
        refreshGenerationStatusPresentations()
    }

    suspend fun togglePin(scenarioID: String) {
        // Any failure is swallowed, leaving the previously copied list in place.
        runCatching {
            sharedState.togglePin(scenarioID)
            mutableScenarios.value = sharedState.scenarios.value
        }
    }

    suspend fun deleteScenario(id: String) {
        runCatching {
            val deleted = sharedState.deleteGeneratedScenario(id)
            mutableScenarios.value = sharedState.scenarios.value
            // A toast appears only when deleteGeneratedScenario reports true.
            if (deleted) {
                toastSink?.showSuccess("已删除")
            }
        }
    }

    fun openScenario(
        scenarioID: String,
        onOpenScenario: (String) -> Unit
    ) {
        val presenter = readinessPresenter
        if (presenter != null) {
            // Order is device readiness first, then network preflight inside its continuation,
            // then onOpenScenario.
            presenter.performWhenReady(
                JieliDeviceReadinessTrigger.ScenarioPracticeEntry,
                continuation = { openScenarioThroughNetworkPreflight(scenarioID, onOpenScenario) }
            )
            return
        }

        openScenarioThroughNetworkPreflight(scenarioID, onOpenScenario)
    }

    private fun openScenarioThroughNetworkPreflight(
        scenarioID: String,
        onOpenScenario: (String) -> Unit
    ) {
        val presenter = networkPreflightPresenter
        if (presenter == null) {
            // Without a network presenter the callback runs synchronously in the caller.
            onOpenScenario(scenarioID)
            return
        }

        // With a network presenter, onOpenScenario is invoked from a coroutine in the view model's
        // scope, not from the caller's frame.
        scope.launch {
            presenter.performWhenNetworkAvailable(
                featureName = NetworkRequiredFeatureName,
                operation = { onOpenScenario(scenarioID) }
            )
        }
    }

    fun requestDelete(scenarioID: String) {
        val target = mutableScenarios.value.firstOrNull { it.id == scenarioID }
        // Unknown IDs and system presets clear any pending deletion instead of prompting for one.
        if (target == null || target.isSystemPreset) {
            mutablePendingDeletionScenario.value = null
            return
        }

        mutablePendingDeletionScenario.value = ScenarioPracticePendingDeletion(
            id = target.id,
            title = target.title
        )
    }

    fun cancelDeletePendingScenario() {
        mutablePendingDeletionScenario.value = null
    }

    fun confirmDeletePendingScenario() {
        val pending = mutablePendingDeletionScenario.value ?: return
        // Cleared before launching so a repeated confirm returns early at the elvis check.
        mutablePendingDeletionScenario.value = null
        scope.launch {
            deleteScenario(pending.id)
        }
    }

    fun markGenerationStatusesVisibleInForeground() {
        isGenerationStatusVisibleInForeground = true
        // Re-running here presents failures that arrived while the screen was hidden.
        refreshGenerationStatusPresentations()
    }

    fun markGenerationStatusesNotVisibleInForeground() {
        // No refresh here, so failures already shown stay in the list.
        isGenerationStatusVisibleInForeground = false
    }

    private fun refreshGenerationStatusPresentations() {
        // A failure is newly presented only if it is failed, not yet marked presented, and the
        // screen is currently in the foreground.
        val newlyPresentedFailedItems = sharedState.generationStatusItems.value.filter { item ->
            item.phase == ScenarioPracticeGenerationStatusPhase.Failed &&
                !item.failurePresented &&
                isGenerationStatusVisibleInForeground
        }
        val newlyPresentedFailedIDs = newlyPresentedFailedItems
            .map { it.id }
            .toSet()
        visibleFailedGenerationStatusIDs.addAll(newlyPresentedFailedIDs)
        // Called even when the set is empty.
        sharedState.markGenerationFailuresPresented(newlyPresentedFailedIDs)
        val visibleItems = sharedState.generationStatusItems.value.filter { item ->
            when (item.phase) {
                ScenarioPracticeGenerationStatusPhase.Generating -> true
                ScenarioPracticeGenerationStatusPhase.Success -> true
                // Failed items appear only once this instance has presented them.
                ScenarioPracticeGenerationStatusPhase.Failed ->
                    item.id in visibleFailedGenerationStatusIDs
            }
        }
        // Titles that repeat an existing scenario's word get a running " #n" suffix.
        val occurrenceCountsByNormalizedWord = mutableScenarios.value
            .map { ScenarioPracticeGenerationStatusItem.normalizeWord(it.title) }
            .groupingBy { it }
            .eachCount()
            .toMutableMap()

        // Worked example: with two existing scenarios normalizing to the same word as an item, the
        // count is 2, so the item gets index 3 and shows "word #3"; an item with no matching
        // scenario gets 1 and shows the plain word.
        mutableGenerationStatusPresentations.value = visibleItems.map { item ->
            val occurrenceIndex = occurrenceCountsByNormalizedWord[item.normalizedWord]
                ?.plus(1)
                ?: 1
            // Written back so a later item with the same word continues the sequence, e.g. #3 then
            // #4.
            occurrenceCountsByNormalizedWord[item.normalizedWord] = occurrenceIndex
            ScenarioPracticeGenerationStatusPresentation(
                id = item.id,
                displayWord = if (occurrenceIndex > 1) {
                    "${item.displayWord} #$occurrenceIndex"
                } else {
                    item.displayWord
                },
                phase = item.phase
            )
        }
    }

    private companion object {
        /**
         * Passed as featureName to the network preflight presenter.
         */
        const val NetworkRequiredFeatureName = "情景练习"
    }
}
