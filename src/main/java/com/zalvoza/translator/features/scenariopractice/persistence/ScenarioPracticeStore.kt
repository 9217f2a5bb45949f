/*
 * Defines suspending storage operations for practice scenarios and their exercises, keyed by
 * string ids, plus one default operation built only from loadScenarios and deleteScenario.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario

/** 情景练习持久化存储接口，支持场景、练习题和系统内容的增删改查。 */
interface ScenarioPracticeStore {
    suspend fun loadScenarios(): List<ScenarioPracticeScenario>
    suspend fun loadExercises(scenarioID: String): List<ScenarioPracticeExercise>
    suspend fun saveGeneratedScenario(
        scenario: ScenarioPracticeScenario,
        exercises: List<ScenarioPracticeExercise>
    )
    suspend fun updateScenarioPin(id: String, isPinned: Boolean, pinOrder: Int)
    suspend fun updateScenarioUnreadState(id: String, isUnread: Boolean)
    suspend fun updateExerciseCachedAudioPath(exerciseID: String, cachedAudioRelativePath: String?)
    suspend fun deleteScenario(id: String)
    suspend fun replaceSystemContent(
        scenarios: List<ScenarioPracticeScenario>,
        exercisesByScenarioID: Map<String, List<ScenarioPracticeExercise>>
    )

    /**
     * Removes every scenario whose isSystemPreset is false, one deleteScenario call at a time;
     * with no such scenarios nothing happens, and an exception stops the loop without restoring
     * earlier deletions.
     */
    suspend fun deleteGeneratedScenarios() {
        loadScenarios()
            .filterNot { it.isSystemPreset }
            .forEach { deleteScenario(it.id) }
    }
}
