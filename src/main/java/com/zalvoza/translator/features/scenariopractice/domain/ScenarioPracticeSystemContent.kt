/*
 * Describes versioned scenario practice content as a kotlinx-serializable tree, in which each
 * scenario carries display metadata and a list of original and translated text pairs.
 */
package com.zalvoza.translator.features.scenariopractice.domain

import kotlinx.serialization.Serializable

@Serializable
data class ScenarioPracticeSystemContent(
    val contentVersion: Int,
    val scenarios: List<Scenario>,
) {
    /**
     * The exerciseCount, wordCount and estimatedMinutes values are stored as they are given and
     * are never computed from or checked against the exercises list.
     */
    @Serializable
    data class Scenario(
        val key: String,
        val title: String,
        val description: String,
        val exerciseCount: Int,
        val wordCount: Int,
        val estimatedMinutes: Int,
        val exercises: List<Exercise>,
    )

    @Serializable
    data class Exercise(
        val originalText: String,
        val translatedText: String,
    )
}
