/*
 * Pairs a logged event with its sequence id, time in milliseconds and an internal summary.
 */
package com.zalvoza.translator.shared.observability

data class AppLogPreContextBreadcrumb(
    val sequenceId: Long,
    val eventTimeMillis: Long,
    val event: AppLogEvent,
    internal val summary: AppLogPreContextSummary
)
