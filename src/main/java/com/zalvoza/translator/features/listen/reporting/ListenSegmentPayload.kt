/*
 * Data for one played segment of a listening session, with its timing, covered ranges and whether
 * playback closed.
 */
package com.zalvoza.translator.features.listen.reporting

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer here, which also serializes the nested
 * coveredRanges entries.
 */
@Serializable
internal data class ListenSegmentPayload(
    val playbackId: String,
    val segmentIndex: Int,
    val albumId: String,
    val trackId: String,
    val startedAt: String,
    val endedAt: String,
    val playedDurationMs: Long,
    val mediaDurationMs: Long,
    val coveredRanges: List<ListenRangePayload>,
    val playbackClosed: Boolean,
    val closeReason: String?,
)
