/*
 * Snapshot of one log event as held in the pre-context window. jsonObject produces the snake_case
 * map that the store encodes into its JSON array.
 */
package com.zalvoza.translator.shared.observability

data class AppLogPreContextSummary(
    val sequenceId: Long,
    val eventTimeMillis: Long,
    val domain: String,
    val level: String,
    val name: String,
    val message: String,
    val fields: List<AppLogPreContextField>,
) {
    /**
     * buildMap keeps insertion order, so the JSON keys come out in the order listed here.
     */
    fun jsonObject(): Map<String, Any> = buildMap {
        put("sequence_id", sequenceId)
        put("event_time_ms", eventTimeMillis)
        put("domain", domain)
        put("level", level)
        put("name", name)
        put("message", message)
        put("fields", fields.map { it.jsonObject() })
    }
}
