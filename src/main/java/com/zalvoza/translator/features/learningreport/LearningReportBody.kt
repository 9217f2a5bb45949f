/*
 * Holds a learning report payload; every field is nullable and defaults to null, so any part can
 * be missing.
 */
package com.zalvoza.translator.features.learningreport

internal data class LearningReportBody(
    val status: String? = null,
    val date: String? = null,
    val retryAfterSeconds: Int? = null,
    val weeklyActivity: ReportWeek? = null,
    val highlight: ReportHighlight? = null,
    val modules: ReportModules? = null,
    val advice: ReportAdvice? = null,
)
