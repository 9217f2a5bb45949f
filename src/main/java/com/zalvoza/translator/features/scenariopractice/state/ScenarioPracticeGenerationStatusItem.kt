/*
 * Tracks the generation status of one selected word, keeping the trimmed form for display and a
 * trimmed, lowercased form for matching. create starts each item in Generating, with no completion
 * time and failurePresented false.
 */
package com.zalvoza.translator.features.scenariopractice.state

import java.time.Instant
import java.util.Locale

data class ScenarioPracticeGenerationStatusItem(
    val id: String,
    val displayWord: String,
    val normalizedWord: String,
    val phase: ScenarioPracticeGenerationStatusPhase = ScenarioPracticeGenerationStatusPhase.Generating,
    val createdAt: Instant = Instant.now(),
    val completedAt: Instant? = null,
    val failurePresented: Boolean = false
) {
    companion object {
        fun create(
            id: String,
            selectedWord: String,
            createdAt: Instant = Instant.now()
        ): ScenarioPracticeGenerationStatusItem {
            val trimmed = selectedWord.trim()
            return ScenarioPracticeGenerationStatusItem(
                id = id,
                displayWord = trimmed,
                normalizedWord = normalizeWord(trimmed),
                createdAt = createdAt
            )
        }

        /**
         * Locale.ROOT keeps the result the same on every device locale, so " Word " always becomes
         * "word".
         */
        fun normalizeWord(word: String): String = word.trim().lowercase(Locale.ROOT)
    }
}
