package com.zalvoza.translator.features.scenariopractice.persistence

import kotlinx.serialization.Serializable

/**
 * Used by ScenarioPracticeMapper; property names become the serialized keys.
 */
@Serializable
internal data class ScenarioContentData(
    val title: String,
    val description: String,
    val exerciseCount: Int,
    val wordCount: Int,
    val estimatedMinutes: Int
)
