/*
 * Stateless singleton reporter whose completion callback ignores its unit arguments and does
 * nothing.
 */
package com.zalvoza.translator.features.scenariopractice.reporting

object NoopScenarioPracticeLearningReporter : ScenarioPracticeLearningReporting {
    override fun reportCompleted(
        unitId: String,
        unitWordCount: Int,
        unitSentenceCount: Int,
    ) = Unit
}
