/*
 * Room row for one correction history entry, with the segment state held in payloadJson.
 */
package com.zalvoza.translator.features.expression.correction.persistence

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * orderIndex and referencedAudioPath are stored under column names that differ from their property
 * names.
 */
@Entity(tableName = "correction_history", primaryKeys = ["id"])
data class CorrectionHistoryRecord(
    val id: String,
    @ColumnInfo(name = "createdAtEpochMS") val orderIndex: Int,
    val payloadJson: String,
    @ColumnInfo(name = "audioFilePath") val referencedAudioPath: String?
)
