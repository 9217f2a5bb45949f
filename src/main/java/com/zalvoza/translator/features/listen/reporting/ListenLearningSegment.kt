/*
 * Immutable record of one playback segment: identifiers, string timestamps, millisecond durations
 * and covered ranges.
 */
package com.zalvoza.translator.features.listen.reporting

/**
 * As a data class, equals and copy span every field; closeReason is the only nullable one.
 */
data class ListenLearningSegment(
    val eventId: String,
    val schemaVersion: Int,
    val deviceSn: String,
    val eventType: String,
    val occurredAt: String,
    val timezone: String,
    val playbackId: String,
    val segmentIndex: Int,
    val albumId: String,
    val trackId: String,
    val startedAt: String,
    val endedAt: String,
    val playedDurationMs: Long,
    val mediaDurationMs: Long,
    val coveredRanges: List<ListenCoveredRange>,
    val playbackClosed: Boolean,
    val closeReason: String?
)
