/*
 * Converts scenario and exercise domain objects to and from their Room rows. Fields that queries
 * filter or sort on stay as columns, while display content is packed into a contentJson string
 * using one shared Json configuration. Reading a row back decodes that string and yields null
 * instead of throwing when it cannot be decoded.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario
import java.time.Instant
import kotlinx.serialization.json.Json

object ScenarioPracticeMapper {
    /**
     * Unknown keys are ignored so that stored JSON with extra fields still decodes. Defaults are
     * encoded so that every field is written into contentJson, even when it holds its default
     * value.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * createdAt is stored as epoch milliseconds, so any sub-millisecond precision is truncated.
     * For example, an Instant 1.0015 seconds after the epoch is stored as 1001. Title, description
     * and the three counts go into contentJson rather than into columns.
     */
    fun makeScenarioRecord(scenario: ScenarioPracticeScenario): ScenarioPracticeScenarioRecord {
        return ScenarioPracticeScenarioRecord(
            id = scenario.id,
            key = scenario.key,
            sourceOrder = scenario.sourceOrder,
            isPinned = scenario.isPinned,
            pinOrder = scenario.pinOrder,
            isUnread = scenario.isUnread,
            createdAtEpochMillis = scenario.createdAt.toEpochMilli(),
            isSystemPreset = scenario.isSystemPreset,
            contentJson = json.encodeToString(
                ScenarioContentData.serializer(),
                ScenarioContentData(
                    title = scenario.title,
                    description = scenario.description,
                    exerciseCount = scenario.exerciseCount,
                    wordCount = scenario.wordCount,
                    estimatedMinutes = scenario.estimatedMinutes
                )
            )
        )
    }

    /**
     * The cached audio path stays a column so the DAO can query and update it on its own, while
     * both texts go into contentJson.
     */
    fun makeExerciseRecord(exercise: ScenarioPracticeExercise): ScenarioPracticeExerciseRecord {
        return ScenarioPracticeExerciseRecord(
            id = exercise.id,
            key = exercise.key,
            scenarioID = exercise.scenarioID,
            orderIndex = exercise.orderIndex,
            cachedAudioRelativePath = exercise.cachedAudioRelativePath,
            contentJson = json.encodeToString(
                ExerciseContentData.serializer(),
                ExerciseContentData(
                    originalText = exercise.originalText,
                    translatedText = exercise.translatedText
                )
            )
        )
    }

    /**
     * A contentJson that fails to decode, for example malformed text or a missing required field,
     * makes this return null. Callers therefore have to skip such rows rather than expect an
     * exception.
     */
    fun makeScenario(record: ScenarioPracticeScenarioRecord): ScenarioPracticeScenario? {
        val content = runCatching {
            json.decodeFromString(ScenarioContentData.serializer(), record.contentJson)
        }.getOrNull() ?: return null
        return ScenarioPracticeScenario(
            id = record.id,
            key = record.key,
            title = content.title,
            description = content.description,
            sourceOrder = record.sourceOrder,
            isPinned = record.isPinned,
            pinOrder = record.pinOrder,
            isUnread = record.isUnread,
            createdAt = Instant.ofEpochMilli(record.createdAtEpochMillis),
            exerciseCount = content.exerciseCount,
            wordCount = content.wordCount,
            estimatedMinutes = content.estimatedMinutes,
            isSystemPreset = record.isSystemPreset
        )
    }

    /**
     * As with scenarios, an undecodable contentJson produces null rather than an exception.
     */
    fun makeExercise(record: ScenarioPracticeExerciseRecord): ScenarioPracticeExercise? {
        val content = runCatching {
            json.decodeFromString(ExerciseContentData.serializer(), record.contentJson)
        }.getOrNull() ?: return null
        return ScenarioPracticeExercise(
            id = record.id,
            key = record.key,
            scenarioID = record.scenarioID,
            orderIndex = record.orderIndex,
            originalText = content.originalText,
            translatedText = content.translatedText,
            cachedAudioRelativePath = record.cachedAudioRelativePath
        )
    }
}
