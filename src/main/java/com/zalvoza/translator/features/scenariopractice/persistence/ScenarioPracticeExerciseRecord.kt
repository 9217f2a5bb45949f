/*
 * Room row for one exercise, keyed by id, with indexes for loading a scenario's exercises in
 * orderIndex order and for looking exercises up by key. The display text is stored as a JSON
 * string.
 */
package com.zalvoza.translator.features.scenariopractice.persistence

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "ScenarioPracticeExercise",
    primaryKeys = ["id"],
    indices = [
        Index(value = ["scenarioID", "orderIndex"]),
        Index(value = ["key"])
    ]
)
data class ScenarioPracticeExerciseRecord(
    val id: String,
    val key: String?,
    val scenarioID: String,
    val orderIndex: Int,
    val cachedAudioRelativePath: String?,
    val contentJson: String
)
