/*
 * Represents one exercise of a scenario: its place in order, a text pair, and an optional cached
 * audio path.
 */
package com.zalvoza.translator.features.scenariopractice.domain

data class ScenarioPracticeExercise(
    val id: String,
    val key: String? = null,
    val scenarioID: String,
    val orderIndex: Int,
    val originalText: String,
    val translatedText: String,
    val cachedAudioRelativePath: String? = null,
)
