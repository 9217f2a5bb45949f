/*
 * Events with the same key share one counting window of windowMillis.
 */
package com.zalvoza.translator.shared.observability

data class LocalLogThrottleRule(
    val key: String,
    val windowMillis: Long,
)
