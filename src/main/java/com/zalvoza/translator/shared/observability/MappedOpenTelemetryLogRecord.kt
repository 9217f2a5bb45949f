/*
 * One log event mapped to OpenTelemetry fields, with record and resource attributes as string
 * maps.
 */
package com.zalvoza.translator.shared.observability

data class MappedOpenTelemetryLogRecord(
    val body: String,
    val severity: String,
    val eventName: String,
    val attributes: Map<String, String>,
    val resourceAttributes: Map<String, String>,
)
