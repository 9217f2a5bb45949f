/*
 * Contract for reporting that a practice unit was completed, along with its word and sentence
 * counts.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

interface ScenarioPracticeLearningReporting {
    fun reportCompleted(
        unitId: String,
        unitWordCount: Int,
        unitSentenceCount: Int,
    )
}
