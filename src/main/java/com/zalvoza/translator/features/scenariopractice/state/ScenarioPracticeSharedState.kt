package com.zalvoza.translator.features.scenariopractice.state

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario
import com.zalvoza.translator.features.scenariopractice.persistence.ScenarioPracticeRepository
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scenario flows reflect the repository only as of the last refresh(). With a null repository,
 * reads give an empty list and every write throws Unavailable.
 */
class ScenarioPracticeSharedState(
    private val repository: ScenarioPracticeRepository?,
) {
    private val mutableScenarios = MutableStateFlow<List<ScenarioPracticeScenario>>(emptyList())
    val scenarios: StateFlow<List<ScenarioPracticeScenario>> = mutableScenarios.asStateFlow()

    private val mutableHasUnreadScenarios = MutableStateFlow(false)
    val hasUnreadScenarios: StateFlow<Boolean> = mutableHasUnreadScenarios.asStateFlow()

    private val mutableGenerationStatusItems = MutableStateFlow<List<ScenarioPracticeGenerationStatusItem>>(emptyList())
    val generationStatusItems: StateFlow<List<ScenarioPracticeGenerationStatusItem>> = mutableGenerationStatusItems.asStateFlow()

    private val mutableHasActiveScenarioPracticeGeneration = MutableStateFlow(false)
    val hasActiveScenarioPracticeGeneration: StateFlow<Boolean> =
        mutableHasActiveScenarioPracticeGeneration.asStateFlow()

    /**
     * Appends without checking the id. A repeated id adds a second item, and later mark or remove
     * calls act on both.
     */
    fun beginGenerationStatus(
        id: String,
        selectedWord: String,
        createdAt: Instant = Instant.now(),
    ) {
        mutableGenerationStatusItems.value = mutableGenerationStatusItems.value +
            ScenarioPracticeGenerationStatusItem.create(
                id,
                selectedWord,
                createdAt,
            )
        // Every phase or membership change recomputes the flag, so it stays true while any item is
        // still Generating.
        refreshActiveGenerationFlag()
    }

    fun markGenerationStatusSucceeded(
        id: String,
        completedAt: Instant = Instant.now(),
    ) {
        // An id with no matching item leaves every item unchanged.
        mutableGenerationStatusItems.value = mutableGenerationStatusItems.value.map { item ->
            if (item.id == id) {
                item.copy(
                    phase = ScenarioPracticeGenerationStatusPhase.Success,
                    completedAt = completedAt,
                )
            } else {
                item
            }
        }
        refreshActiveGenerationFlag()
    }

    fun markGenerationStatusFailed(
        id: String,
        completedAt: Instant = Instant.now(),
    ) {
        mutableGenerationStatusItems.value = mutableGenerationStatusItems.value.map { item ->
            if (item.id == id) {
                item.copy(
                    phase = ScenarioPracticeGenerationStatusPhase.Failed,
                    completedAt = completedAt,
                )
            } else {
                item
            }
        }
        refreshActiveGenerationFlag()
    }

    fun removeGenerationStatus(id: String) {
        mutableGenerationStatusItems.value = mutableGenerationStatusItems.value.filterNot { item ->
            item.id == id
        }
        refreshActiveGenerationFlag()
    }

    /**
     * Only items still in Failed get flagged. Their phase does not change, so the
     * active-generation flag needs no recompute. An empty set skips copying the list.
     */
    fun markGenerationFailuresPresented(ids: Set<String>) {
        if (ids.isEmpty()) {
            return
        }
        mutableGenerationStatusItems.value = mutableGenerationStatusItems.value.map { item ->
            if (item.id in ids && item.phase == ScenarioPracticeGenerationStatusPhase.Failed) {
                item.copy(failurePresented = true)
            } else {
                item
            }
        }
    }

    suspend fun refresh() {
        // A failed or missing repository read counts as no data. The list becomes empty and the
        // unread flag false; the previous list is not kept.
        val loadedScenarios = runCatching { repository?.listScenarios().orEmpty() }
            .getOrDefault(emptyList())
        mutableScenarios.value = loadedScenarios
        mutableHasUnreadScenarios.value = loadedScenarios.any { scenario -> scenario.isUnread }
    }

    /**
     * Reloads after the write so the scenario list and unread flag match storage before the id is
     * returned.
     */
    suspend fun insertGeneratedScenario(content: ScenarioPracticeGeneratedScenarioContent): String {
        val id = repository?.insertGeneratedScenario(content)
            ?: throw ScenarioPracticeSharedStateError.Unavailable
        refresh()
        return id
    }

    suspend fun deleteGeneratedScenario(id: String): Boolean {
        val deleted = repository?.deleteGeneratedScenario(id)
            ?: throw ScenarioPracticeSharedStateError.Unavailable
        refresh()
        return deleted
    }

    suspend fun clearGeneratedScenariosForSettings(): Boolean {
        val deleted = repository?.deleteGeneratedScenarios()
            ?: throw ScenarioPracticeSharedStateError.Unavailable
        refresh()
        return deleted
    }

    suspend fun markScenarioAsRead(id: String) {
        repository?.markScenarioAsRead(id) ?: throw ScenarioPracticeSharedStateError.Unavailable
        refresh()
    }

    suspend fun togglePin(id: String) {
        repository?.togglePin(id) ?: throw ScenarioPracticeSharedStateError.Unavailable
        refresh()
    }

    private fun refreshActiveGenerationFlag() {
        mutableHasActiveScenarioPracticeGeneration.value = mutableGenerationStatusItems.value.any { item ->
            item.phase == ScenarioPracticeGenerationStatusPhase.Generating
        }
    }
}
