/*
 * Turns one week's attendance into a full-attendance flag and a summary sentence.
 */
package com.zalvoza.translator.features.learningreport

data class ReportWeek(val weekType: String, val learnedDayCount: Int, val days: List<ReportDay>) {
    /**
     * This needs exactly seven days, each with status "learned". It ignores learnedDayCount.
     */
    val isFullAttendance: Boolean get() = days.size == 7 && days.all { it.status == "learned" }
    val summary: String get() = run {
        val weekLabel = if (weekType == "previous_week") "上周" else "本周"
        // Out-of-range counts are clamped, so 9 shows the full-week message and -2 shows the
        // no-record message.
        val count = learnedDayCount.coerceIn(0, 7)
        if (count == 0) return "宝贝${weekLabel}还没有学习记录，今天一起开启学习吧～"
        val encouragement = when (count) {
            in 1..3 -> "今天也有坚持，真棒呀～"
            in 4..6 -> "坚持的小脚步越来越稳啦！"
            else -> "整整一周都在坚持，太酷辣！"
        }
        "宝贝${weekLabel}已学习 $count 天，$encouragement"
    }
}
