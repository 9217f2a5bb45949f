/*
 * Holds grammar-check counts and accuracy; both derived properties are recomputed on every read.
 */
package com.zalvoza.translator.features.learningreport

data class ReportGrammar(
    val visible: Boolean,
    val checkCount: Int,
    val correctCount: Int,
    val incorrectCount: Int,
    val accuracyPercent: Double?,
) {
    val correctFraction: Float
        get() = reportFraction(correctCount, checkCount)

    /**
     * Driven by accuracyPercent alone, not the counts; null yields the default badge.
     */
    val achievement: ReportGrammarAchievement
        get() = ReportGrammarAchievement.forAccuracy(accuracyPercent)
}
