/*
 * Holds a start and end time in milliseconds, serializable through kotlinx.serialization.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

@Serializable
internal data class ListenRangePayload(
    val startMs: Long,
    val endMs: Long,
)
