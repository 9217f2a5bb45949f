/*
 * Immutable description of one log record, where extra fields default to an empty list and
 * throttling defaults to None.
 */
package com.zalvoza.translator.shared.observability

data class AppLogEvent(
    val domain: AppLogDomain,
    val level: AppLogLevel,
    val name: String,
    val message: String,
    val fields: List<AppLogField> = emptyList(),
    val throttle: AppLogThrottle = AppLogThrottle.None
)
