package com.zalvoza.translator.features.scenariopractice.persistence

import kotlinx.serialization.Serializable

/**
 * Private to this file; property names become the serialized keys.
 */
@Serializable
private data class ScenarioContentData(
    val title: String,
    val description: String,
    val exerciseCount: Int,
    val wordCount: Int,
    val estimatedMinutes: Int
)
