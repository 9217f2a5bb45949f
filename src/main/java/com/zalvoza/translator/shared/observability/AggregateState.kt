/*
 * Carries a source event together with a count, a window length and start, and the latest fields,
 * from which summaryEvent builds a single summary event.
 */
package com.zalvoza.translator.shared.observability

internal data class AggregateState(
    val source: AppLogEvent,
    val count: Int,
    val windowMillis: Long,
    val windowStartMillis: Long,
    val latestFields: List<AppLogField>,
) {
    /**
     * Keeps the source domain and level, suffixes name and message, and appends the count and
     * window length after the latest fields.
     */
    fun summaryEvent(): AppLogEvent {
        return AppLogEvent(
            domain = source.domain,
            level = source.level,
            name = "${source.name}摘要",
            message = "${source.message}摘要",
            fields = latestFields + listOf(
                AppLogField.count("汇总数量", count),
                AppLogField.long("窗口毫秒", windowMillis),
            ),
        )
    }
}
