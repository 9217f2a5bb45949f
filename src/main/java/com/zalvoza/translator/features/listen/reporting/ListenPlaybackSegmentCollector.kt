/*
 * Turns a stream of player callbacks into reported listening segments. A playback starts on the
 * first position tick after a selection allows it: the selection needs autoplay, or a resume or
 * seek before start, plus a non-blank device serial number. Each playback gets a fresh playback
 * id. Each playing tick adds played time and covered ranges to the open segment. Pauses, seeks,
 * time zone changes and the 30-second monotonic limit seal that segment and open the next index. A
 * switch, completion, exit or disconnect seals a final segment marked closed and resets all state,
 * including the pending selection.
 */
package com.zalvoza.translator.features.listen.reporting

import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.ListenTrack
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * 把播放事件累积为最多 30 秒的熏听片段，在暂停/拖动/时区变化时切片，
 * 并在切换/结束/退出/断开时封口。片段时长阈值使用单调时钟。
 */
class ListenPlaybackSegmentCollector(
    private val reporter: ListenLearningReporting,
    private val deviceSerialNumberProvider: () -> String?,
    private val zoneIdProvider: () -> ZoneId = { ZoneId.systemDefault() },
    private val wallClockMillis: () -> Long = System::currentTimeMillis,
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val uuidProvider: () -> String = { UUID.randomUUID().toString() },
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) : ListenPlaybackSegmentCollecting {
    // Holds the selection captured before a playback exists. The first qualifying onPosition turns
    // it into a playback, and pendingAutoplay decides whether that may happen.
    private var pendingAlbum: ListenAlbum? = null
    private var pendingTrack: ListenTrack? = null
    private var pendingDurationMillis: Long = 0L
    private var pendingAutoplay: Boolean = false

    // A non-null playbackId means a playback is active, and every callback branches on it.
    // segmentIndex starts at 1 for each playback and rises by one per sealed segment.
    private var playbackId: String? = null
    private var album: ListenAlbum? = null
    private var track: ListenTrack? = null
    private var segmentIndex: Int = 0

    // The wall-clock start feeds the reported timestamps, while the monotonic start drives the
    // 30-second cut, so clock adjustments cannot stretch or shrink segments.
    private var segmentStartedWallMillis: Long = 0L
    private var segmentStartedMonoMillis: Long = 0L
    private var segmentTimeZone: String = ""
    private var segmentDeviceSn: String? = null
    // Null means the next playing tick only records a baseline position and time, without counting
    // progress.
    private var lastPositionMillis: Long? = null
    private var lastTickMonoMillis: Long = 0L
    private var playedDurationMillis: Long = 0L
    private var mediaDurationMillis: Long = 0L
    // Position ranges played in the current segment, in tick order. startSegment empties them, so
    // each report covers only its own segment.
    private val coveredRanges = mutableListOf<ListenCoveredRange>()
    private var isSegmentOpen: Boolean = false
    // Set after a pause or resume, so the next playing tick opens a segment at its own position.
    private var needsNewSegment: Boolean = false

    override fun onTrackSelected(album: ListenAlbum, track: ListenTrack, positionMillis: Long, durationMillis: Long?, autoplay: Boolean) {
        // Closing first matters: closePlayback also clears the pending fields, which are then
        // refilled with the new selection.
        if (playbackId != null) {
            closePlayback(closeReason = CloseReasonSwitched)
        }
        pendingAlbum = album
        pendingTrack = track
        // Null or non-positive durations become 0, meaning unknown. A segment sealed while the
        // duration is unknown is skipped.
        pendingDurationMillis = durationMillis?.takeIf { it > 0L } ?: 0L
        pendingAutoplay = autoplay
        needsNewSegment = false
    }

    override fun onDurationChanged(durationMillis: Long) {
        // Ignores non-positive values, so a known duration is never overwritten with an unknown
        // one.
        if (durationMillis <= 0L) return
        pendingDurationMillis = durationMillis
        if (playbackId != null) {
            mediaDurationMillis = durationMillis
        }
    }

    override fun onPosition(positionMillis: Long, isPlaying: Boolean, isPreparing: Boolean) {
        val nowMono = monotonicMillis()
        val nowWall = wallClockMillis()
        val zone = zoneIdProvider().id
        // Without a playback, a tick can only start one. If autoplay is off, the selection is
        // missing or there is no serial number, the pending state is kept and a later tick tries
        // again.
        if (playbackId == null) {
            if (!pendingAutoplay) return
            val pendingAlbum = pendingAlbum ?: return
            val pendingTrack = pendingTrack ?: return
            val deviceSn = deviceSerialNumberProvider()?.trim().takeIf { !it.isNullOrEmpty() } ?: return
            startPlayback(
                album = pendingAlbum,
                track = pendingTrack,
                positionMillis = positionMillis,
                durationMillis = pendingDurationMillis,
                deviceSn = deviceSn,
                zone = zone,
                nowWall = nowWall,
                nowMono = nowMono,
            )
            // Clearing autoplay stops a later tick from starting a second playback. The starting
            // tick itself counts no progress.
            pendingAutoplay = false
            return
        }

        // Only ticks from actively playing media count; paused or preparing ticks change nothing.
        if (!isPlaying || isPreparing) return
        if (needsNewSegment) {
            startSegment(positionMillis, zone, nowWall, nowMono, deviceSn = null)
            needsNewSegment = false
        }
        val previousPosition = lastPositionMillis
        if (previousPosition == null) {
            lastPositionMillis = positionMillis
            lastTickMonoMillis = nowMono
            return
        }

        // Example: previous position 10_000 with 500 ms of monotonic time since the last tick.
        // Position 12_000 gives delta 2_000, within 500 + 1_500, so it is counted; position 12_100
        // is treated as a seek.
        val delta = positionMillis - previousPosition
        val elapsedMono = nowMono - lastTickMonoMillis
        // 位置回退或前进超过实际经过时间加容差，视为跳转，另起片段
        if (delta < 0L || delta > elapsedMono + ForwardSeekToleranceMillis) {
            if (isSegmentOpen) {
                sealSegment(closed = false, closeReason = null)
                segmentIndex += 1
            }
            // The new segment starts at the landing position, and the jump itself adds no covered
            // range or played time.
            startSegment(positionMillis, zone, nowWall, nowMono, deviceSn = null)
            return
        }

        // Progress is added before the zone and duration checks below, so a segment they seal
        // still includes this tick.
        if (delta > 0L) {
            addCoveredRange(previousPosition, positionMillis)
            playedDurationMillis += delta
        }
        lastPositionMillis = positionMillis
        lastTickMonoMillis = nowMono

        // A zone change cuts the segment, so each report carries a single time zone.
        if (zone != segmentTimeZone) {
            if (isSegmentOpen) {
                sealSegment(closed = false, closeReason = null)
                segmentIndex += 1
            }
            startSegment(positionMillis, zone, nowWall, nowMono, deviceSn = null)
        } else if (nowMono - segmentStartedMonoMillis >= SegmentDurationMillis) {
            // Example: a segment started at monotonic 1_000 is sealed on the first tick at or
            // after 31_000, and the next segment starts at that tick's position.
            if (isSegmentOpen) {
                sealSegment(closed = false, closeReason = null)
                segmentIndex += 1
            }
            startSegment(positionMillis, zone, nowWall, nowMono, deviceSn = null)
        }
    }

    override fun onPaused() {
        // Returns when no segment is open, so repeated pauses seal only once.
        if (playbackId == null || !isSegmentOpen) return
        sealSegment(closed = false, closeReason = null)
        segmentIndex += 1
        // The next segment waits for a playing tick. The null baseline keeps the paused gap from
        // counting as progress or looking like a seek.
        needsNewSegment = true
        lastPositionMillis = null
    }

    override fun onResumed(album: ListenAlbum, track: ListenTrack, positionMillis: Long, durationMillis: Long?) {
        // Before a playback exists, a resume is a request to start: autoplay is forced on so the
        // next tick can begin playback.
        if (playbackId == null) {
            pendingAlbum = album
            pendingTrack = track
            pendingDurationMillis = durationMillis?.takeIf { it > 0L } ?: 0L
            pendingAutoplay = true
            needsNewSegment = false
            return
        }
        durationMillis?.takeIf { it > 0L }?.let { mediaDurationMillis = it }
        // The segment sealed by onPaused stays closed; a new one opens on the next playing tick.
        needsNewSegment = true
        lastPositionMillis = null
    }

    override fun onSeeked(album: ListenAlbum, track: ListenTrack, positionMillis: Long, durationMillis: Long?) {
        if (playbackId == null) {
            pendingAlbum = album
            pendingTrack = track
            pendingDurationMillis = durationMillis?.takeIf { it > 0L } ?: 0L
            pendingAutoplay = true
            needsNewSegment = false
            return
        }
        durationMillis?.takeIf { it > 0L }?.let { mediaDurationMillis = it }
        val zone = zoneIdProvider().id
        val nowWall = wallClockMillis()
        val nowMono = monotonicMillis()
        // Unlike a jump caught in onPosition, this opens the new segment right away, without
        // waiting for a playing tick.
        if (isSegmentOpen) {
            sealSegment(closed = false, closeReason = null)
            segmentIndex += 1
        }
        startSegment(positionMillis, zone, nowWall, nowMono, deviceSn = null)
        needsNewSegment = false
    }

    override fun onTrackSwitched() {
        if (playbackId != null) {
            closePlayback(closeReason = CloseReasonSwitched)
        }
        // Cleared even without an active playback, so a pending selection cannot start on its own
        // afterwards.
        pendingAutoplay = false
    }

    override fun onTrackCompleted() {
        if (playbackId != null) {
            closePlayback(closeReason = CloseReasonEnded)
        }
        pendingAutoplay = false
    }

    override fun onPlaybackExited() {
        if (playbackId != null) {
            closePlayback(closeReason = CloseReasonExited)
        }
        pendingAutoplay = false
    }

    override fun onDisconnected() {
        if (playbackId != null) {
            closePlayback(closeReason = CloseReasonDisconnected)
        }
        pendingAutoplay = false
    }

    private fun startPlayback(
        album: ListenAlbum,
        track: ListenTrack,
        positionMillis: Long,
        durationMillis: Long,
        deviceSn: String,
        zone: String,
        nowWall: Long,
        nowMono: Long,
    ) {
        playbackId = uuidProvider()
        // The index restarts at 1, and only this first segment receives the serial number; later
        // segments inherit it through startSegment.
        segmentIndex = 1
        this.album = album
        this.track = track
        mediaDurationMillis = durationMillis
        playedDurationMillis = 0L
        coveredRanges.clear()
        startSegment(positionMillis, zone, nowWall, nowMono, deviceSn)
    }

    private fun startSegment(positionMillis: Long, zone: String, nowWall: Long, nowMono: Long, deviceSn: String?) {
        segmentStartedWallMillis = nowWall
        segmentStartedMonoMillis = nowMono
        segmentTimeZone = zone
        // Null keeps the previous serial number, so only startPlayback sets it.
        segmentDeviceSn = deviceSn ?: segmentDeviceSn
        lastPositionMillis = positionMillis
        lastTickMonoMillis = nowMono
        playedDurationMillis = 0L
        coveredRanges.clear()
        isSegmentOpen = true
    }

    private fun sealSegment(closed: Boolean, closeReason: String?) {
        // With no open segment, only a closing call reports anything, through an empty marker
        // segment.
        if (!isSegmentOpen) {
            if (closed) sealEmptyClosedSegment(closeReason ?: CloseReasonExited)
            return
        }
        // Marking the segment closed before the checks below means a segment lacking identity or
        // duration is dropped, not retried.
        isSegmentOpen = false
        val localPlaybackId = playbackId ?: return
        val localAlbum = album ?: return
        val localTrack = track ?: return
        val localDeviceSn = segmentDeviceSn ?: return
        if (mediaDurationMillis <= 0L) {
            logSkip("音频真实时长未知，跳过熏听片段上报")
            if (closed) clearPlayback()
            return
        }
        // Taking the max with the start guards against a wall clock that moved backwards, and
        // played time is capped at the elapsed wall time. Example: started 100_000, now 95_000
        // gives endedWall 100_000, and played time is coerced to 0.
        val endedWall = maxOf(wallClockMillis(), segmentStartedWallMillis)
        val playedDuration = playedDurationMillis.coerceIn(0L, endedWall - segmentStartedWallMillis)
        val ranges = mergedCoveredRanges()
        reporter.reportSegment(
            ListenLearningSegment(
                eventId = uuidProvider(),
                schemaVersion = 1,
                deviceSn = localDeviceSn,
                eventType = ListenEventTypeSegment,
                occurredAt = Instant.ofEpochMilli(endedWall).toString(),
                timezone = segmentTimeZone,
                playbackId = localPlaybackId,
                segmentIndex = segmentIndex,
                albumId = localAlbum.id,
                trackId = localTrack.id,
                startedAt = Instant.ofEpochMilli(segmentStartedWallMillis).toString(),
                endedAt = Instant.ofEpochMilli(endedWall).toString(),
                playedDurationMs = playedDuration,
                mediaDurationMs = mediaDurationMillis,
                coveredRanges = ranges,
                playbackClosed = closed,
                closeReason = closeReason,
            )
        )
        if (closed) clearPlayback()
    }

    // Runs when a playback closes between segments, for example after a pause. It reports a
    // zero-length segment with playbackClosed true, at the index that onPaused already advanced,
    // so the playback still ends with a closing record.
    private fun sealEmptyClosedSegment(closeReason: String) {
        val localPlaybackId = playbackId ?: return
        val localAlbum = album ?: return
        val localTrack = track ?: return
        val localDeviceSn = segmentDeviceSn ?: return
        // An unknown duration ends the playback without any report.
        if (mediaDurationMillis <= 0L) {
            clearPlayback()
            return
        }
        val nowWall = wallClockMillis()
        val timestamp = Instant.ofEpochMilli(nowWall).toString()
        reporter.reportSegment(
            ListenLearningSegment(
                eventId = uuidProvider(),
                schemaVersion = 1,
                deviceSn = localDeviceSn,
                eventType = ListenEventTypeSegment,
                occurredAt = timestamp,
                timezone = segmentTimeZone,
                playbackId = localPlaybackId,
                segmentIndex = segmentIndex,
                albumId = localAlbum.id,
                trackId = localTrack.id,
                startedAt = timestamp,
                endedAt = timestamp,
                playedDurationMs = 0L,
                mediaDurationMs = mediaDurationMillis,
                coveredRanges = emptyList(),
                playbackClosed = true,
                closeReason = closeReason,
            )
        )
        clearPlayback()
    }

    // sealSegment may already clear state; clearing again also covers its early returns, which
    // leave state in place.
    private fun closePlayback(closeReason: String) {
        sealSegment(closed = true, closeReason = closeReason)
        clearPlayback()
    }

    private fun clearPlayback() {
        playbackId = null
        album = null
        track = null
        segmentIndex = 0
        segmentStartedWallMillis = 0L
        segmentStartedMonoMillis = 0L
        segmentTimeZone = ""
        segmentDeviceSn = null
        lastPositionMillis = null
        lastTickMonoMillis = 0L
        playedDurationMillis = 0L
        mediaDurationMillis = 0L
        coveredRanges.clear()
        needsNewSegment = false
        isSegmentOpen = false
        // The pending selection is dropped too, so after any close a new selection, resume or seek
        // is needed before another playback starts.
        pendingAlbum = null
        pendingTrack = null
        pendingDurationMillis = 0L
        pendingAutoplay = false
    }

    private fun addCoveredRange(startMs: Long, endMs: Long) {
        // Consecutive ticks share endpoints, so ticks at 0, 1_000 and 2_000 extend one range to
        // [0, 2_000] instead of adding two.
        if (endMs <= startMs) return
        val last = coveredRanges.lastOrNull()
        if (last != null && startMs <= last.endMs) {
            coveredRanges[coveredRanges.lastIndex] = last.copy(endMs = maxOf(last.endMs, endMs))
        } else {
            coveredRanges += ListenCoveredRange(startMs = startMs, endMs = endMs)
        }
    }

    private fun mergedCoveredRanges(): List<ListenCoveredRange> {
        if (coveredRanges.isEmpty()) return emptyList()
        val duration = mediaDurationMillis
        // Ranges are clamped to the media length, and ranges left empty are dropped. Example: with
        // duration 6_000, [4_000, 8_000] becomes [4_000, 6_000] and [7_000, 9_000] is removed.
        val clipped = coveredRanges.mapNotNull { range ->
            val start = range.startMs.coerceIn(0L, duration)
            val end = range.endMs.coerceIn(0L, duration)
            if (end <= start) null else ListenCoveredRange(startMs = start, endMs = end)
        }.sortedBy { it.startMs }
        val merged = mutableListOf<ListenCoveredRange>()
        for (range in clipped) {
            val last = merged.lastOrNull()
            // After sorting, touching or overlapping ranges merge: [0, 5_000] and [5_000, 8_000]
            // yield [0, 8_000].
            if (last == null || range.startMs > last.endMs) {
                merged += range
            } else if (range.endMs > last.endMs) {
                merged[merged.lastIndex] = last.copy(endMs = range.endMs)
            }
        }
        // At most 100 ranges are reported, keeping those that start earliest.
        return merged.take(MaxCoveredRanges)
    }

    private fun logSkip(message: String) {
        logEvent(AppLogEvent(AppLogDomain.LearningReport, AppLogLevel.Warning, "熏听片段跳过", message))
    }

    private companion object {
        /**
         * Monotonic length at which an open segment is cut while playing.
         */
        const val SegmentDurationMillis = 30_000L
        /**
         * Extra forward movement allowed per tick beyond elapsed time before a jump counts as a
         * seek.
         */
        const val ForwardSeekToleranceMillis = 1_500L
        const val MaxCoveredRanges = 100
        /**
         * Values sent as closeReason in a playback's final segment.
         */
        const val CloseReasonEnded = "ended"
        const val CloseReasonSwitched = "switched"
        const val CloseReasonExited = "exited"
        const val CloseReasonDisconnected = "disconnected"
    }
}
