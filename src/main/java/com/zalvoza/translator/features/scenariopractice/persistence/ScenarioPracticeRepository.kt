/*
 * Keeps scenario-practice scenarios and their exercises in a ScenarioPracticeStore, adding display
 * ordering, syncing of system content, creation of generated scenarios, pinning, read state and
 * deletion. Reads go through store.loadScenarios and store.loadExercises and are sorted here. On
 * each delete or import path, cached audio paths are collected before the store write, and files
 * are handed to the audio remover only after that write returns. Time and ids come from injected
 * providers, so tests can fix them.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeGeneratedScenarioContent
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeSystemContent
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Default providers return the current instant and a random UUID.
 */
private val defaultDateProvider: () -> Instant = { Instant.now() }
private val defaultUuidProvider: () -> UUID = { UUID.randomUUID() }

/**
 * When audioDirectory is null, cached relative paths go to the remover unchanged rather than
 * resolved against a base directory.
 */
class ScenarioPracticeRepository(
    private val store: ScenarioPracticeStore,
    private val audioFileRemover: ScenarioPracticeAudioFileRemoving =
        ScenarioPracticeAudioFileRemover(),
    private val audioDirectory: File? = null,
    private val dateProvider: () -> Instant = defaultDateProvider,
    private val uuidProvider: () -> UUID = defaultUuidProvider
) {
    /**
     * Pinned scenarios come first, then generated ones, then system presets, as ranked by
     * compareDisplayPriority.
     */
    suspend fun listScenarios(): List<ScenarioPracticeScenario> =
        store.loadScenarios().sortedWith(::compareDisplayPriority)

    suspend fun loadScenario(id: String): ScenarioPracticeScenario? =
        store.loadScenarios().firstOrNull { it.id == id }

    /**
     * sortedBy is stable, so exercises with equal orderIndex keep the order the store returned.
     */
    suspend fun loadExercises(scenarioID: String): List<ScenarioPracticeExercise> =
        store.loadExercises(scenarioID).sortedBy { it.orderIndex }

    /**
     * Returns null when no scenario has this id; otherwise it makes a second store read for the
     * exercises.
     */
    suspend fun loadScenarioDetail(id: String): Pair<ScenarioPracticeScenario, List<ScenarioPracticeExercise>>? {
        val scenario = loadScenario(id) ?: return null
        return scenario to loadExercises(id)
    }

    /**
     * Any failure while loading is reported as false instead of being thrown.
     */
    suspend fun hasLocalSystemScenarios(): Boolean = runCatching {
        store.loadScenarios().any { it.isSystemPreset }
    }.getOrDefault(false)

    /**
     * Replaces the system presets with this content, keeping pin state and createdAt for scenarios
     * matched by key. An exercise keeps its id and cached audio when its key and original text
     * both match.
     */
    suspend fun importSystemContent(content: ScenarioPracticeSystemContent) {
        val existingScenarios = store.loadScenarios()
        val existingSystemScenarios = existingScenarios.filter { it.isSystemPreset }
        // Collected before replaceSystemContent, because the old system exercises can no longer be
        // read from the store afterwards.
        val oldPaths = cachedAudioPaths(existingSystemScenarios)

        // Built from every scenario with a key, not only system presets; with duplicate keys,
        // toMap keeps the last one.
        val existingScenariosByKey = existingScenarios.mapNotNull { scenario ->
            scenario.key?.let { it to scenario }
        }.toMap()
        val existingExercisesByScenarioKey = loadExistingSystemExercisesByScenarioKey(existingSystemScenarios)

        val scenariosToSave = mutableListOf<ScenarioPracticeScenario>()
        val exercisesToSave = mutableMapOf<String, List<ScenarioPracticeExercise>>()
        val keptPaths = mutableSetOf<String>()

        // sourceOrder is the position in the content, and the id equals the key, so a preset keeps
        // the same id across imports.
        content.scenarios.forEachIndexed { sourceOrder, sourceScenario ->
            val existingScenario = existingScenariosByKey[sourceScenario.key]
            val scenario = ScenarioPracticeScenario(
                id = sourceScenario.key,
                key = sourceScenario.key,
                title = sourceScenario.title,
                description = sourceScenario.description,
                sourceOrder = sourceOrder,
                isPinned = existingScenario?.isPinned ?: false,
                pinOrder = existingScenario?.pinOrder ?: 0,
                isUnread = false,
                createdAt = existingScenario?.createdAt ?: dateProvider(),
                exerciseCount = sourceScenario.exerciseCount,
                wordCount = sourceScenario.wordCount,
                estimatedMinutes = sourceScenario.estimatedMinutes,
                isSystemPreset = true
            )
            // A scenario that is new in this content finds no entry, so all of its exercises get
            // fresh ids.
            val existingExercisesByKey = existingExercisesByScenarioKey[sourceScenario.key].orEmpty()

            val exercises = sourceScenario.exercises.mapIndexed { orderIndex, sourceExercise ->
                val exerciseKey = makeSystemExerciseKey(sourceScenario.key, orderIndex)
                val existingExercise = existingExercisesByKey[exerciseKey]
                // Unchanged exercises keep their id and cached audio
                val sameOriginal = existingExercise?.originalText == sourceExercise.originalText
                if (sameOriginal) {
                    // Recorded so the final deletion spares the file still referenced by the
                    // reused exercise.
                    resolveCachedAudioPath(existingExercise)?.let { keptPaths += it }
                }

                ScenarioPracticeExercise(
                    id = if (sameOriginal && existingExercise != null) {
                        existingExercise.id ?: uuidProvider().toString()
                    } else {
                        uuidProvider().toString()
                    },
                    key = exerciseKey,
                    scenarioID = scenario.id,
                    orderIndex = orderIndex,
                    originalText = sourceExercise.originalText,
                    translatedText = sourceExercise.translatedText,
                    cachedAudioRelativePath = if (sameOriginal && existingExercise != null) {
                        existingExercise.cachedAudioRelativePath
                    } else {
                        null
                    }
                )
            }

            scenariosToSave += scenario
            exercisesToSave[scenario.id] = exercises
        }

        store.replaceSystemContent(scenariosToSave, exercisesToSave)
        // For example, old paths [a, b] with kept [a] delete only b.
        audioFileRemover.deleteAudioFiles(oldPaths.filterNot { it in keptPaths })
    }

    /**
     * Returns the new scenario id. The scenario is unread and not a system preset.
     */
    suspend fun insertGeneratedScenario(content: ScenarioPracticeGeneratedScenarioContent): String {
        val existingScenarios = store.loadScenarios()
        val scenarioID = uuidProvider().toString()
        val scenario = ScenarioPracticeScenario(
            id = scenarioID,
            key = null,
            title = content.title,
            description = content.description,
            sourceOrder = (existingScenarios.maxOfOrNull { it.sourceOrder } ?: -1) + 1,
            isPinned = false,
            pinOrder = 0,
            isUnread = true,
            createdAt = dateProvider(),
            exerciseCount = content.exerciseCount,
            wordCount = content.wordCount,
            estimatedMinutes = content.estimatedMinutes,
            isSystemPreset = false
        )
        // Each exercise gets its own UUID and no key, so later system imports never match it.
        val exercises = content.exercises.mapIndexed { orderIndex, sourceExercise ->
            ScenarioPracticeExercise(
                id = uuidProvider().toString(),
                key = null,
                scenarioID = scenarioID,
                orderIndex = orderIndex,
                originalText = sourceExercise.originalText,
                translatedText = sourceExercise.translatedText
            )
        }

        store.saveGeneratedScenario(scenario, exercises)
        return scenarioID
    }

    suspend fun hasUnreadScenarios(): Boolean = store.loadScenarios().any { it.isUnread }

    suspend fun markScenarioAsRead(id: String) {
        store.updateScenarioUnreadState(id, false)
    }

    /**
     * Unpinning resets pinOrder to 0. Pinning takes the highest pinOrder among pinned scenarios
     * plus one, so orders 1 and 3 give 4, and none pinned gives 1. An unknown id does nothing.
     */
    suspend fun togglePin(id: String) {
        val scenarios = store.loadScenarios()
        val scenario = scenarios.find { it.id == id } ?: return
        if (scenario.isPinned) {
            store.updateScenarioPin(id, false, 0)
            return
        }

        val nextPinOrder = (scenarios.filter { it.isPinned }.maxOfOrNull { it.pinOrder } ?: 0) + 1
        store.updateScenarioPin(id, true, nextPinOrder)
    }

    suspend fun updateExerciseCachedAudioPath(exerciseID: String, cachedAudioRelativePath: String?) {
        store.updateExerciseCachedAudioPath(exerciseID, cachedAudioRelativePath)
    }

    /**
     * Returns false for an unknown id or a system preset. Paths are read before deletion because
     * they come from the stored exercises.
     */
    suspend fun deleteGeneratedScenario(id: String): Boolean {
        val scenario = store.loadScenarios().find { it.id == id } ?: return false
        if (scenario.isSystemPreset) {
            return false
        }
        val paths = cachedAudioPaths(listOf(scenario))
        store.deleteScenario(id)
        audioFileRemover.deleteAudioFiles(paths)
        return true
    }

    /**
     * Returns true even when there is nothing to delete.
     */
    suspend fun deleteGeneratedScenarios(): Boolean {
        val scenarios = store.loadScenarios().filterNot { it.isSystemPreset }
        if (scenarios.isEmpty()) {
            return true
        }
        val paths = cachedAudioPaths(scenarios)
        store.deleteGeneratedScenarios()
        audioFileRemover.deleteAudioFiles(paths)
        return true
    }

    /**
     * Makes one store read per scenario; exercises without a usable path are dropped.
     */
    private suspend fun cachedAudioPaths(scenarios: List<ScenarioPracticeScenario>): List<String> =
        scenarios.flatMap { scenario ->
            store.loadExercises(scenario.id).mapNotNull(::resolveCachedAudioPath)
        }

    /**
     * A null or empty path yields null. With an audioDirectory of /data/audio, "x.m4a" becomes
     * "/data/audio/x.m4a".
     */
    private fun resolveCachedAudioPath(exercise: ScenarioPracticeExercise?): String? {
        val relativePath = exercise?.cachedAudioRelativePath?.takeIf { it.isNotEmpty() } ?: return null
        val baseDirectory = audioDirectory ?: return relativePath
        return baseDirectory.resolve(relativePath).path
    }

    /**
     * Maps scenario key to a map from exercise key to exercise; scenarios or exercises without a
     * key are skipped.
     */
    private suspend fun loadExistingSystemExercisesByScenarioKey(
        scenarios: List<ScenarioPracticeScenario>
    ): Map<String, Map<String, ScenarioPracticeExercise>> {
        val result = LinkedHashMap<String, Map<String, ScenarioPracticeExercise>>()
        for (scenario in scenarios) {
            val key = scenario.key ?: continue
            result[key] = store.loadExercises(scenario.id)
                .mapNotNull { exercise ->
                    exercise.key?.let { it to exercise }
                }
                .toMap()
        }
        return result
    }

    private fun makeSystemExerciseKey(scenarioKey: String, orderIndex: Int): String =
        "${scenarioKey}_$orderIndex"

    /**
     * A negative result puts lhs first. Pinned scenarios lead, higher pinOrder first, so pinOrder
     * 3 gives 1.compareTo(3) = -1 and leads pinOrder 1. Among unpinned scenarios, generated ones
     * come before presets; generated ones are newest first and presets follow sourceOrder;
     * remaining ties go by title.
     */
    internal fun compareDisplayPriority(
        lhs: ScenarioPracticeScenario,
        rhs: ScenarioPracticeScenario
    ): Int {
        if (lhs.isPinned != rhs.isPinned) {
            return if (!lhs.isPinned) 1 else -1
        }

        // Past the first check both share a pin state, so this branch covers two pinned scenarios.
        if (lhs.isPinned && rhs.isPinned) {
            val pinComparison = rhs.pinOrder.compareTo(lhs.pinOrder)
            return if (pinComparison != 0) pinComparison else lhs.title.compareTo(rhs.title)
        }

        if (lhs.isSystemPreset != rhs.isSystemPreset) {
            return if (lhs.isSystemPreset) 1 else -1
        }

        if (!lhs.isSystemPreset && !rhs.isSystemPreset) {
            val createdAtComparison = rhs.createdAt.compareTo(lhs.createdAt)
            return if (createdAtComparison != 0) createdAtComparison else lhs.title.compareTo(rhs.title)
        }

        // Reached only for two unpinned system presets.
        val sourceOrderComparison = lhs.sourceOrder.compareTo(rhs.sourceOrder)
        return if (sourceOrderComparison != 0) {
            sourceOrderComparison
        } else {
            lhs.title.compareTo(rhs.title)
        }
    }

}
