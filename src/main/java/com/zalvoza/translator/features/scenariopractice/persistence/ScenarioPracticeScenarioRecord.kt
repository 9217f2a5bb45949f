package com.zalvoza.translator.features.scenariopractice.persistence

/**
 * key is nullable, so a record can exist without one.
 */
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
