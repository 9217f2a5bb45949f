/*
 * Holds a span of time as start and end milliseconds.
 */
package com.zalvoza.translator.features.listen.reporting

data class ListenCoveredRange(
    val startMs: Long,
    val endMs: Long
)
