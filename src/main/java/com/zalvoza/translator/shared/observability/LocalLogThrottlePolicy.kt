/*
 * Maps a log event to a throttle rule, or to null for no throttling.
 */
package com.zalvoza.translator.shared.observability

fun interface LocalLogThrottlePolicy {
    fun ruleFor(event: AppLogEvent): LocalLogThrottleRule?
}
