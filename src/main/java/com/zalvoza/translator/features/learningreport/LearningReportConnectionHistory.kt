/*
 * Tracks the sn of the last connection and of the previous connection day, so a caller records
 * each connection and can later ask which sn was last used yesterday.
 */
package com.zalvoza.translator.features.learningreport

import java.time.LocalDate

data class LearningReportConnectionHistory(
    val lastConnectedSn: String? = null,
    val lastConnectedDate: LocalDate? = null,
    val previousDayLastSn: String? = null,
    val previousDayDate: LocalDate? = null,
) {
    /**
     * A repeat on the same day only replaces the sn. A new day shifts the current pair into the
     * previous-day slots: a record on day 5 after one on day 4 keeps day 4 as previous.
     */
    fun record(sn: String, today: LocalDate): LearningReportConnectionHistory =
        if (lastConnectedDate == today) {
            copy(lastConnectedSn = sn)
        } else {
            copy(
                lastConnectedSn = sn,
                lastConnectedDate = today,
                previousDayLastSn = lastConnectedSn,
                previousDayDate = lastConnectedDate,
            )
        }

    /**
     * Uses the previous slot if it holds yesterday, or the current slot if nothing was recorded
     * today. A blank or unmatched result gives null.
     */
    fun previousDayLastSn(today: LocalDate): String? {
        val expectedDate = today.minusDays(1)
        return when (expectedDate) {
            previousDayDate -> previousDayLastSn
            lastConnectedDate -> lastConnectedSn
            else -> null
        }?.takeIf { it.isNotBlank() }
    }
}
