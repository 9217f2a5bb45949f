/*
 * Room data access for the scenario and exercise tables. It reads scenarios in display order and a
 * scenario's exercises in step order, and upserts both. It updates the pin, unread and
 * cached-audio columns of one row by id, and deletes scenarios one at a time or by preset flag.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScenarioPracticeDao {
    /**
     * Pinned rows come first, ordered by pinOrder, and unpinned rows then follow in sourceOrder.
     * Unpinned rows all get Int.MAX_VALUE in the CASE, so their pinOrder never affects the order.
     * Example: A pinned with pinOrder 1, B pinned with pinOrder 0, and C unpinned with sourceOrder
     * 0 are returned as B, A, C.
     */
    @Query(
        """
        SELECT * FROM ScenarioPracticeScenario
        ORDER BY isPinned DESC,
            CASE WHEN isPinned = 1 THEN pinOrder ELSE 2147483647 END ASC,
            sourceOrder ASC
        """
    )
    suspend fun loadScenarioRecords(): List<ScenarioPracticeScenarioRecord>

    /**
     * REPLACE means a record whose id already exists overwrites that row, so the call both inserts
     * new records and updates existing ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScenarioRecords(records: List<ScenarioPracticeScenarioRecord>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertExerciseRecords(records: List<ScenarioPracticeExerciseRecord>)

    @Query(
        """
        SELECT * FROM ScenarioPracticeExercise
        WHERE scenarioID = :scenarioID
        ORDER BY orderIndex ASC
        """
    )
    suspend fun loadExerciseRecords(scenarioID: String): List<ScenarioPracticeExerciseRecord>

    /**
     * Only non-null, non-empty paths are returned, so the caller receives just the files that were
     * actually cached for the scenario.
     */
    @Query(
        """
        SELECT cachedAudioRelativePath FROM ScenarioPracticeExercise
        WHERE scenarioID = :scenarioID
            AND cachedAudioRelativePath IS NOT NULL
            AND cachedAudioRelativePath <> ''
        """
    )
    suspend fun loadCachedAudioRelativePathsForScenario(scenarioID: String): List<String>

    @Query(
        """
        UPDATE ScenarioPracticeScenario
        SET isPinned = :isPinned,
            pinOrder = :pinOrder
        WHERE id = :id
        """
    )
    suspend fun updateScenarioPin(id: String, isPinned: Boolean, pinOrder: Int)

    @Query(
        """
        UPDATE ScenarioPracticeScenario
        SET isUnread = :isUnread
        WHERE id = :id
        """
    )
    suspend fun updateScenarioUnreadState(id: String, isUnread: Boolean)

    @Query("DELETE FROM ScenarioPracticeScenario WHERE id = :id")
    suspend fun deleteScenarioRecord(id: String)

    /**
     * Room stores the Boolean isSystemPreset as 0 or 1. This query removes every non-preset
     * scenario row, and the next one removes every preset row.
     */
    @Query("DELETE FROM ScenarioPracticeScenario WHERE isSystemPreset = 0")
    suspend fun deleteGeneratedScenarioRecords()

    @Query("DELETE FROM ScenarioPracticeScenario WHERE isSystemPreset = 1")
    suspend fun deleteSystemScenarioRecords()

    /**
     * Passing null for cachedAudioRelativePath clears the exercise's cached-audio reference.
     */
    @Query(
        """
        UPDATE ScenarioPracticeExercise
        SET cachedAudioRelativePath = :cachedAudioRelativePath
        WHERE id = :exerciseID
        """
    )
    suspend fun updateExerciseCachedAudioPath(exerciseID: String, cachedAudioRelativePath: String?)
}
