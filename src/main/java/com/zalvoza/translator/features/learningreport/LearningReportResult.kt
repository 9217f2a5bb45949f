package com.zalvoza.translator.features.learningreport

import java.time.LocalDate

/**
 * Outcome of one report request, as [LearningReportApiClient] maps the server's answer.
 */
sealed interface LearningReportResult {
    data class Ready(val report: LearningReportData) : LearningReportResult

    data object Empty : LearningReportResult

    /** The report is still being built; ask again after [retryAfterSeconds]. */
    data class Generating(val httpStatus: Int, val retryAfterSeconds: Int) : LearningReportResult

    data class NotAvailableYet(val httpStatus: Int, val availableDate: LocalDate?) : LearningReportResult

    /** [httpStatus] is null when no HTTP answer was had (no base URL, network error). */
    data class Failure(val httpStatus: Int?, val message: String) : LearningReportResult
}
