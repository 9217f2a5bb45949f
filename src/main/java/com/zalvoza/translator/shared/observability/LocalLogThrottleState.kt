/*
 * Tracks one key's open throttle window: its start time, the time of its last event, how many
 * events arrived, and the latest event, which is reused for the summary.
 */
package com.zalvoza.translator.shared.observability

internal data class LocalLogThrottleState(
    val rule: LocalLogThrottleRule,
    val firstEventMillis: Long,
    val lastEventMillis: Long,
    val count: Int,
    val latestEvent: AppLogEvent,
) {
    // The throttle window is measured from the first event seen in it.
    val windowStartMillis: Long
        get() = firstEventMillis

    /**
     * Copies the latest event and suffixes its name and message. It appends the key, count, window
     * length, and first and last times as extra fields.
     */
    fun summaryEvent(): AppLogEvent =
        latestEvent.copy(
            name = latestEvent.name + "本地截流摘要",
            message = latestEvent.message + "（本地截流摘要）",
            fields = latestEvent.fields +
                AppLogField.string("local_throttle_key", rule.key) +
                AppLogField.int("local_throttle_count", count) +
                AppLogField.long("local_throttle_window_ms", rule.windowMillis) +
                AppLogField.long("local_throttle_first_ms", firstEventMillis) +
                AppLogField.long("local_throttle_last_ms", lastEventMillis),
        )
}
