/*
 * Holds a generated practice scenario as serializable data; its counts and estimated minutes are
 * stored fields, not computed from the exercises list.
 */
package com.zalvoza.translator.features.scenariopractice.domain

import kotlinx.serialization.Serializable

@Serializable
data class ScenarioPracticeGeneratedScenarioContent(
    val title: String,
    val description: String,
    val exerciseCount: Int,
    val wordCount: Int,
    val estimatedMinutes: Int,
    val exercises: List<Exercise>,
) {
    /**
     * Must be serializable itself so the exercises list can be encoded.
     */
    @Serializable
    data class Exercise(
        val originalText: String,
        val translatedText: String,
    )
}
