/*
 * Room access to translation history rows: reads them newest first, upserts lists of rows, deletes
 * one or all, and collects every audio path the rows still reference.
 */
package com.zalvoza.translator.features.expression.translation.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TranslationHistoryDao {
    /**
     * Rows sharing a timestamp are ordered by id descending, so the order stays stable.
     */
    @Query("SELECT * FROM translation_history_records ORDER BY timestamp DESC, id DESC")
    suspend fun loadRecords(): List<TranslationHistoryRecord>

    /**
     * REPLACE turns a conflicting insert into an overwrite of the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecords(records: List<TranslationHistoryRecord>)

    @Query("DELETE FROM translation_history_records WHERE id = :id")
    suspend fun deleteRecord(id: String)

    @Query("DELETE FROM translation_history_records")
    suspend fun deleteAllRecords()

    /**
     * Nulls are dropped, and UNION merges duplicates across the four path columns, so a file
     * referenced twice appears once.
     */
    @Query(
        """
        SELECT DISTINCT `key` AS path
        FROM (
            SELECT sourceTTSAudioPath AS `key` FROM translation_history_records WHERE sourceTTSAudioPath IS NOT NULL
            UNION
            SELECT targetTTSAudioPath AS `key` FROM translation_history_records WHERE targetTTSAudioPath IS NOT NULL
            UNION
            SELECT sourceReplayAudioPath AS `key` FROM translation_history_records WHERE sourceReplayAudioPath IS NOT NULL
            UNION
            SELECT targetReplayAudioPath AS `key` FROM translation_history_records WHERE targetReplayAudioPath IS NOT NULL
        )
        """,
    )
    suspend fun loadReferencedAudioPaths(): List<String>
}
