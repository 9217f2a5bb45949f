package com.zalvoza.translator.features.learningreport

import java.time.LocalDate

/**
 * Network seam: requests the report for a device, date and timezone and maps
 * the response into the result.
 */
interface LearningReportFetcher {
    /**
     * LocalDate carries no zone, so the timezone is passed separately.
     */
    suspend fun requestReport(deviceSn: String, date: LocalDate, timezone: String): LearningReportResult
}
