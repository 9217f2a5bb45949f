/*
 * Holds one report's date together with its activity, highlight, module and advice sections.
 */
package com.zalvoza.translator.features.learningreport

data class LearningReportData(
    val date: String,
    val weeklyActivity: ReportWeek,
    val highlight: ReportHighlight,
    val modules: ReportModules,
    val advice: ReportAdvice,
) {
    /**
     * Replaces every hyphen with a dot, so 1-2-3 reads 1.2.3.
     */
    val dateLabel: String
        get() = date.replace('-', '.')
}
