/*
 * Keeps scenarios in a list and their exercises in a map keyed by scenario id, and serves every
 * store operation from these two collections. Each path that removes a scenario also drops its
 * exercise entry. Updates swap in copies instead of changing elements in place. The isSystemPreset
 * flag splits system presets from generated scenarios, so replacing system content leaves
 * generated ones in place, and deleting generated ones leaves presets in place.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario

class InMemoryScenarioPracticeStore(
    val scenarios: MutableList<ScenarioPracticeScenario> = mutableListOf(),
    val exercisesByScenarioID: MutableMap<String, MutableList<ScenarioPracticeExercise>> = mutableMapOf(),
) : ScenarioPracticeStore {
    override suspend fun loadScenarios(): List<ScenarioPracticeScenario> = scenarios.toList()

    /**
     * An unknown id gives an empty list, and sorting returns a new list, so the stored order is
     * left as it was saved.
     */
    override suspend fun loadExercises(scenarioID: String): List<ScenarioPracticeExercise> =
        exercisesByScenarioID[scenarioID].orEmpty().sortedBy { it.orderIndex }

    override suspend fun replaceSystemContent(
        scenarios: List<ScenarioPracticeScenario>,
        exercisesByScenarioID: Map<String, List<ScenarioPracticeExercise>>,
    ) {
        // The ids are collected before removal so the exercise entries of the old presets can be
        // dropped, and a new preset with the same id gets its entry written again below.
        val systemIDs = this.scenarios.filter { it.isSystemPreset }.map { it.id }.toSet()
        this.scenarios.removeAll { it.isSystemPreset }
        systemIDs.forEach { this.exercisesByScenarioID.remove(it) }
        this.scenarios.addAll(scenarios)
        // A scenario with no exercises in the given map gets an empty list rather than no entry.
        scenarios.forEach { scenario ->
            this.exercisesByScenarioID[scenario.id] = exercisesByScenarioID[scenario.id].orEmpty().toMutableList()
        }
    }

    override suspend fun saveGeneratedScenario(
        scenario: ScenarioPracticeScenario,
        exercises: List<ScenarioPracticeExercise>,
    ) {
        // Removing any scenario with the same id first makes this an upsert, and the saved
        // scenario moves to the end of the list.
        scenarios.removeAll { it.id == scenario.id }
        scenarios.add(scenario)
        exercisesByScenarioID[scenario.id] = exercises.toMutableList()
    }

    override suspend fun updateScenarioPin(id: String, isPinned: Boolean, pinOrder: Int) {
        replaceScenario(id) { it.copy(isPinned = isPinned, pinOrder = pinOrder) }
    }

    override suspend fun updateScenarioUnreadState(id: String, isUnread: Boolean) {
        replaceScenario(id) { it.copy(isUnread = isUnread) }
    }

    override suspend fun updateExerciseCachedAudioPath(exerciseID: String, cachedAudioRelativePath: String?) {
        // Only the exercise id is known, so every scenario's list is scanned and rebuilt, even
        // where nothing matches.
        exercisesByScenarioID.replaceAll { _, exercises ->
            exercises.map { exercise ->
                if (exercise.id == exerciseID) {
                    exercise.copy(cachedAudioRelativePath = cachedAudioRelativePath)
                } else {
                    exercise
                }
            }.toMutableList()
        }
    }

    override suspend fun deleteScenario(id: String) {
        scenarios.removeAll { it.id == id }
        exercisesByScenarioID.remove(id)
    }

    override suspend fun deleteGeneratedScenarios() {
        val generatedIDs = scenarios.filterNot { it.isSystemPreset }.map { it.id }.toSet()
        scenarios.removeAll { !it.isSystemPreset }
        generatedIDs.forEach { exercisesByScenarioID.remove(it) }
    }

    private fun replaceScenario(
        id: String,
        transform: (ScenarioPracticeScenario) -> ScenarioPracticeScenario,
    ) {
        val index = scenarios.indexOfFirst { it.id == id }
        // An unknown id is ignored.
        if (index >= 0) {
            scenarios[index] = transform(scenarios[index])
        }
    }
}
