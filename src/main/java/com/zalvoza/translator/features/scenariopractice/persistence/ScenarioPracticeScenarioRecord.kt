/*
 * Room row for one scenario, keyed only by id, storing the scenario body as JSON text beside its
 * ordering and pin flags.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import androidx.room.Entity

@Entity(tableName = "ScenarioPracticeScenario", primaryKeys = ["id"])
data class ScenarioPracticeScenarioRecord(
    val id: String,
    val key: String?,
    val sourceOrder: Int,
    val isPinned: Boolean,
    val pinOrder: Int,
    val isUnread: Boolean,
    val createdAtEpochMillis: Long,
    val isSystemPreset: Boolean,
    val contentJson: String,
)
