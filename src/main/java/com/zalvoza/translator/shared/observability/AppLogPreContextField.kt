package com.zalvoza.translator.shared.observability

/**
 * One key/value part of a recorded event, as carried in the pre-context JSON.
 */
data class AppLogPreContextField(
    val key: String,
    val value: String,
) {
    fun jsonObject(): Map<String, Any> = mapOf("key" to key, "value" to value)
}
