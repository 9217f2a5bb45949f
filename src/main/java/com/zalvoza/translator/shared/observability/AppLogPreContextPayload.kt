/*
 * Carries a JSON string together with a count, a window size and a truncated flag.
 */
package com.zalvoza.translator.shared.observability

data class AppLogPreContextPayload(
    val json: String,
    val count: Int,
    val truncated: Boolean,
    val windowSize: Int
)
