/*
 * Stores scenario-practice content through ScenarioPracticeDao, converting between DAO records and
 * domain scenarios and exercises with ScenarioPracticeMapper. Loads map records to domain objects,
 * and saves map domain objects back to records before upserting them. Pin, unread-state,
 * cached-audio-path updates and deletions pass their arguments straight to the DAO.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario

class RoomScenarioPracticeStore(
    private val dao: ScenarioPracticeDao
) : ScenarioPracticeStore {
    override suspend fun loadScenarios(): List<ScenarioPracticeScenario> {
        // mapNotNull drops any record the mapper returns null for, so that record is left out of
        // the list instead of failing the whole load.
        return dao.loadScenarioRecords().mapNotNull(ScenarioPracticeMapper::makeScenario)
    }

    override suspend fun loadExercises(scenarioID: String): List<ScenarioPracticeExercise> {
        return dao.loadExerciseRecords(scenarioID).mapNotNull(ScenarioPracticeMapper::makeExercise)
    }

    override suspend fun replaceSystemContent(
        scenarios: List<ScenarioPracticeScenario>,
        exercisesByScenarioID: Map<String, List<ScenarioPracticeExercise>>
    ) {
        // The delete runs before the empty check, so an empty scenario list still clears all
        // existing system scenarios.
        dao.deleteSystemScenarioRecords()
        if (scenarios.isEmpty()) {
            return
        }

        dao.upsertScenarioRecords(scenarios.map(ScenarioPracticeMapper::makeScenarioRecord))
        // Only exercises filed under an id in scenarios are written: map entries for other ids are
        // ignored, and a scenario with no entry adds none.
        val exercises = scenarios.flatMap { scenario ->
            exercisesByScenarioID[scenario.id].orEmpty()
        }
        dao.upsertExerciseRecords(exercises.map(ScenarioPracticeMapper::makeExerciseRecord))
    }

    override suspend fun saveGeneratedScenario(
        scenario: ScenarioPracticeScenario,
        exercises: List<ScenarioPracticeExercise>
    ) {
        dao.upsertScenarioRecords(listOf(ScenarioPracticeMapper.makeScenarioRecord(scenario)))
        dao.upsertExerciseRecords(exercises.map(ScenarioPracticeMapper::makeExerciseRecord))
    }

    override suspend fun updateScenarioPin(id: String, isPinned: Boolean, pinOrder: Int) {
        dao.updateScenarioPin(
            id = id,
            isPinned = isPinned,
            pinOrder = pinOrder
        )
    }

    override suspend fun updateScenarioUnreadState(id: String, isUnread: Boolean) {
        dao.updateScenarioUnreadState(
            id = id,
            isUnread = isUnread
        )
    }

    override suspend fun updateExerciseCachedAudioPath(exerciseID: String, cachedAudioRelativePath: String?) {
        dao.updateExerciseCachedAudioPath(
            exerciseID = exerciseID,
            cachedAudioRelativePath = cachedAudioRelativePath
        )
    }

    override suspend fun deleteScenario(id: String) {
        dao.deleteScenarioRecord(id)
    }

    override suspend fun deleteGeneratedScenarios() {
        dao.deleteGeneratedScenarioRecords()
    }
}
