/*
 * Room data-access interface for the vocabulary_book_records table. It reads all records newest
 * first, looks up one by key, inserts with replacement, updates the favorite flag or the audio
 * columns of one key, and deletes one or all rows. Every method is a suspend function.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VocabularyBookDao {
    /**
     * created_at descending puts the newest records first.
     */
    @Query("SELECT * FROM vocabulary_book_records ORDER BY created_at DESC")
    suspend fun loadRecords(): List<VocabularyBookRecord>

    /**
     * The key column is quoted with backticks. LIMIT 1 yields one matching row, or null when none
     * matches.
     */
    @Query("SELECT * FROM vocabulary_book_records WHERE `key` = :key LIMIT 1")
    suspend fun findRecordByKey(key: String): VocabularyBookRecord?

    @Query("SELECT audio_local_relative_path FROM vocabulary_book_records WHERE audio_local_relative_path IS NOT NULL")
    suspend fun loadReferencedAudioRelativePaths(): List<String>

    /**
     * REPLACE deletes a row that conflicts on a primary key or unique constraint and then inserts
     * the new one, so repeating the call overwrites the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: VocabularyBookRecord)

    /**
     * When no row has the key, nothing changes and no error is raised.
     */
    @Query("UPDATE vocabulary_book_records SET is_favorite = :isFavorite WHERE `key` = :key")
    suspend fun updateFavorite(
        key: String,
        isFavorite: Boolean,
    )

    /**
     * Rewrites all audio columns at once, so a null argument clears that column. The timestamp is
     * in epoch milliseconds.
     */
    @Query("UPDATE vocabulary_book_records SET audio_local_relative_path = :audioLocalRelativePath, audio_duration_seconds = :audioDurationSeconds, audio_remote_url = :audioRemoteUrl, tts_characters = :ttsCharacters, playback_trace_id = :playbackTraceId, updated_at = :updatedAtEpochMillis WHERE `key` = :key")
    suspend fun updateAudioMetadata(
        key: String,
        audioLocalRelativePath: String?,
        audioDurationSeconds: Double?,
        audioRemoteUrl: String?,
        ttsCharacters: Int?,
        playbackTraceId: String?,
        updatedAtEpochMillis: Long,
    )

    /**
     * Deleting a key that is absent affects no rows.
     */
    @Query("DELETE FROM vocabulary_book_records WHERE `key` = :key")
    suspend fun deleteByKey(key: String)

    @Query("DELETE FROM vocabulary_book_records")
    suspend fun deleteAll()
}
