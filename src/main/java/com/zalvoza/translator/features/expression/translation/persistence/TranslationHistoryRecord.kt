package com.zalvoza.translator.features.expression.translation.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One stored history entry: the segment's full state is in payloadJson.
 */
@Entity(tableName = "translation_history_records", primaryKeys = ["id"])
data class TranslationHistoryRecord(
    val id: String,
    @ColumnInfo(name = "timestamp") val orderIndex: Int,
    val payloadJson: String,
    @ColumnInfo(name = "targetTTSAudioPath") val referencedAudioPath: String?,
    // The DAO's path query also reads these; a record carries its one audio file in targetTTSAudioPath.
    val sourceTTSAudioPath: String? = null,
    val sourceReplayAudioPath: String? = null,
    val targetReplayAudioPath: String? = null,
)
