/*
 * Formats a creation time relative to a given now as a Chinese label. It picks the finest bucket
 * that fits: under a minute, whole minutes, same or previous calendar day, same year, or older.
 */
package com.zalvoza.translator.features.expression.foundation.history

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object HistoryRelativeTimestampFormatter {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val sameYearFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    private val previousYearFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun stringFor(
        createdAt: Instant,
        now: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): String {
        val elapsed = Duration.between(createdAt, now)
        val elapsedSeconds = elapsed.seconds
        // Any gap under a minute gives the just-now label, including a createdAt later than now.
        if (elapsedSeconds < 60L) {
            return "刚刚"
        }

        // Whole minutes round down, so 125 seconds gives 2 and the label "2 分钟前".
        val minutes = (elapsedSeconds / 60).toInt()
        if (minutes < 60) {
            return "$minutes 分钟前"
        }

        // Day and year checks compare calendar dates in zoneId, so an entry 90 minutes old still
        // reads as yesterday when now is 00:30.
        val createdDateTime = createdAt.atZone(zoneId)
        val nowDateTime = now.atZone(zoneId)
        val createdDate = createdDateTime.toLocalDate()
        if (createdDate == nowDateTime.toLocalDate()) {
            return "今天 ${createdDateTime.format(timeFormatter)}"
        }

        val yesterdayDate = nowDateTime.toLocalDate().minusDays(1)
        if (createdDate == yesterdayDate) {
            return "昨天 ${createdDateTime.format(timeFormatter)}"
        }

        if (createdDateTime.year == nowDateTime.year) {
            return createdDateTime.format(sameYearFormatter)
        }

        return createdDateTime.format(previousYearFormatter)
    }
}
