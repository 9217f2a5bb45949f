/*
 * Room access to the correction_history table: reads rows newest first, lists every non-null audio
 * path still stored, and inserts, replaces or deletes rows.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CorrectionHistoryDao {
    @Query("SELECT * FROM correction_history ORDER BY createdAtEpochMS DESC")
    suspend fun loadRecords(): List<CorrectionHistoryRecord>

    @Query("SELECT audioFilePath FROM correction_history WHERE audioFilePath IS NOT NULL")
    suspend fun loadReferencedAudioPaths(): List<String>

    /**
     * A record conflicting with a stored row replaces it, so one call both adds and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecords(records: List<CorrectionHistoryRecord>)

    @Query("DELETE FROM correction_history WHERE id = :id")
    suspend fun deleteRecord(id: String)

    @Query("DELETE FROM correction_history")
    suspend fun deleteAllRecords()
}
