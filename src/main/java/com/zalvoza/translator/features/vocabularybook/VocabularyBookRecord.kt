/*
 * Room entity holding one saved vocabulary entry: the word, its translation and raw entry as JSON
 * text, optional audio and playback details, a favorite flag and timestamps.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Rows are identified by id, while the unique index on key allows at most one row per key value,
 * independent of id.
 */
@Entity(
    tableName = "vocabulary_book_records",
    primaryKeys = ["id"],
    indices = [Index(value = ["key"], unique = true)],
)
data class VocabularyBookRecord(
    val id: String,
    val key: String,
    val word: String,
    val phonetic: String?,
    @ColumnInfo(name = "translation_summary") val translationSummary: String,
    @ColumnInfo(name = "translation_lines_json") val translationLinesJson: String,
    @ColumnInfo(name = "raw_entry_json") val rawEntryJson: String,
    @ColumnInfo(name = "audio_local_relative_path") val audioLocalRelativePath: String?,
    @ColumnInfo(name = "audio_duration_seconds") val audioDurationSeconds: Double?,
    @ColumnInfo(name = "audio_remote_url") val audioRemoteUrl: String?,
    @ColumnInfo(name = "tts_characters") val ttsCharacters: Int?,
    @ColumnInfo(name = "playback_trace_id") val playbackTraceId: String?,
    @ColumnInfo(name = "is_favorite") val isFavorite: Boolean,
    @ColumnInfo(name = "created_at") val createdAtEpochMillis: Long,
    @ColumnInfo(name = "updated_at") val updatedAtEpochMillis: Long,
)
