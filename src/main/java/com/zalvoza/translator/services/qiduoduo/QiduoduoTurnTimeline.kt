/*
 * Collects timestamps for each stage of a single turn, from the end of speech through TTS to
 * device playback, and logs one summary event per turn. Each public call takes the lock, looks up
 * or lazily creates the turn, and records the first time it saw each stage. `finish` sets the
 * turn's outcome. The summary is emitted once the outcome is set and, if audio was expected,
 * playback has also ended. A summarized turn's ID goes into a bounded closed set so that late
 * events cannot recreate it. Creating a new turn also flushes finished turns older than 60 s and
 * evicts old summarized ones.
 */
package com.zalvoza.translator.services.qiduoduo

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * 将「讲完 → TTS → 设备播放」单轮拆成多段偏移，摘要一条 `单轮链路打点`。
 * 所有方法线程安全。
 */
class QiduoduoTurnTimeline(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val emit: (AppLogEvent) -> Unit = { AppLogger.shared.log(it) },
) {
    // Each `field` is the key of the summary entry. Entries are emitted in this declaration order,
    // not in the order the stages were marked.
    enum class Stage(val field: String) {
        SpeechStopped("speech_stopped_ms"),
        AsrFinal("asr_final_ms"),
        SourceFinal("source_final_ms"),
        TargetFinal("target_final_ms"),
        AudioStarted("audio_started_ms"),
        FirstAudioFrame("first_audio_frame_ms"),
        PlaybackStarted("playback_started_ms"),
        DeviceDacPlaybackStarted("device_dac_ms"),
        AudioStopped("audio_stopped_ms"),
        PlaybackCompleted("playback_completed_ms"),
    }

    // `anchorMillis` is the time of the first call that touched this turn, whatever that call was.
    // `fromSpeechStart` can become true later without moving the anchor.
    private class Turn(
        val anchorMillis: Long,
        var fromSpeechStart: Boolean,
    ) {
        val stageMillis = LinkedHashMap<Stage, Long>()
        var terminalOutcome: String? = null
        var terminalReason: String? = null
        var speechStoppedMillis: Long? = null
        var modeLabel: String? = null
        /**
         * Set by `AudioStarted` or by `markPlaybackStarted`. Once it is true, the summary waits
         * for `playbackEnded`.
         */
        var audioExpected: Boolean = false
        var playbackEnded: Boolean = false
        /**
         * Guards against a second summary event for the same turn from the normal, stale or
         * release paths.
         */
        var summarized: Boolean = false
    }

    data class Timing(
        val elapsedMillis: Long,
        val fromSpeechStart: Boolean,
    )

    private val lock = Any()
    // Keeps insertion order. Summarized entries stay here until eviction or `release`.
    private val turns = LinkedHashMap<String, Turn>()
    // IDs of summarized turns. `openTurnLocked` refuses these IDs, so late events are ignored
    // instead of starting a new anchor.
    private val closedTurnIDs = LinkedHashSet<String>()
    // Lets `markCurrentPlaying` attribute stages that arrive without a turn ID.
    private var currentPlaybackTurnID: String? = null

    fun markSpeechStarted(turnID: String?) = synchronized(lock) {
        openTurnLocked(turnID)?.fromSpeechStart = true
        Unit
    }

    fun markSpeechStopped(turnID: String?) = synchronized(lock) {
        val turn = openTurnLocked(turnID) ?: return@synchronized
        if (turn.speechStoppedMillis == null) {
            turn.speechStoppedMillis = nowMillis()
        }
        Unit
    }

    fun mark(turnID: String?, stage: Stage) = synchronized(lock) {
        val turn = openTurnLocked(turnID) ?: return@synchronized
        // The first timestamp wins. Repeated marks of the same stage do not move it.
        turn.stageMillis.putIfAbsent(stage, nowMillis())
        if (stage == Stage.AudioStarted) {
            turn.audioExpected = true
        }
        Unit
    }

    fun markPlaybackStarted(turnID: String) = synchronized(lock) {
        // Set even when the turn is closed, so device stages can still target it. They only land
        // if the entry is still in `turns`.
        currentPlaybackTurnID = turnID
        openTurnLocked(turnID)?.let { turn ->
            turn.audioExpected = true
            turn.stageMillis.putIfAbsent(Stage.PlaybackStarted, nowMillis())
        }
        Unit
    }

    /** 标记该轮播放已结束；若该轮已有终态则立即出表。 */
    fun markPlaybackEnded(turnID: String) = synchronized(lock) {
        if (currentPlaybackTurnID == turnID) {
            currentPlaybackTurnID = null
        }
        // Reads `turns` directly rather than through `openTurnLocked`, so an unknown ID is not
        // created and a closed but retained turn still gets `playbackEnded`.
        val turn = turns[turnID] ?: return@synchronized
        turn.playbackEnded = true
        turn.stageMillis.putIfAbsent(Stage.PlaybackCompleted, nowMillis())
        summarizeIfReadyLocked(turnID)
    }

    fun markCurrentPlaying(stage: Stage) = synchronized(lock) {
        val turnID = currentPlaybackTurnID ?: return@synchronized
        turns[turnID]?.stageMillis?.putIfAbsent(stage, nowMillis())
        Unit
    }

    fun finish(turnID: String?, outcome: String, reason: String? = null) = synchronized(lock) {
        // An outcome given before the summary replaces an earlier one. After the summary, the ID
        // is closed and the call is ignored.
        val id = turnID?.takeIf { it.isNotEmpty() } ?: return@synchronized
        val turn = openTurnLocked(id) ?: return@synchronized
        turn.terminalOutcome = outcome
        turn.terminalReason = reason
        summarizeIfReadyLocked(id)
    }

    /**
     * 会话停止时冲刷所有已完成但 TTS 还没「渲染完」的轮次，避免最后一句永远不打点。
     */
    fun release() = synchronized(lock) {
        turns.keys.toList().forEach { id ->
            val turn = turns[id] ?: return@forEach
            // Turns that never got an outcome are dropped without any event when the maps are
            // cleared below.
            if (turn.summarized || turn.terminalOutcome == null) return@forEach
            turn.summarized = true
            emit(summaryEvent(id, turn, releaseReason))
        }
        turns.clear()
        closedTurnIDs.clear()
        currentPlaybackTurnID = null
    }

    /** 返回距锚点的耗时；turnID 为空或该轮已关闭时为 null。modeLabel 仅在尚未记录时写入。 */
    fun timing(turnID: String?, modeLabel: String? = null): Timing? = synchronized(lock) {
        val turn = openTurnLocked(turnID) ?: return@synchronized null
        if (turn.modeLabel == null) {
            turn.modeLabel = modeLabel
        }
        Timing(
            elapsedMillis = (nowMillis() - turn.anchorMillis).coerceAtLeast(0),
            fromSpeechStart = turn.fromSpeechStart,
        )
    }

    private fun openTurnLocked(turnID: String?): Turn? {
        val id = turnID?.takeIf { it.isNotEmpty() } ?: return null
        if (id in closedTurnIDs) {
            return null
        }
        return turnLocked(id)
    }

    // Housekeeping runs only when a new turn is about to be inserted, so the new turn itself is
    // never flushed or evicted.
    private fun turnLocked(turnID: String): Turn {
        return turns[turnID] ?: run {
            val now = nowMillis()
            flushStaleLocked(now)
            evictClosedTurnsLocked()
            Turn(anchorMillis = now, fromSpeechStart = false).also { turns[turnID] = it }
        }
    }

    private fun markClosedLocked(turnID: String) {
        // Removing before adding moves a repeated ID to the end, which keeps the first element the
        // oldest.
        closedTurnIDs.remove(turnID)
        closedTurnIDs.add(turnID)
        while (closedTurnIDs.size > MAX_CLOSED_TURNS) {
            val oldest = closedTurnIDs.firstOrNull() ?: break
            closedTurnIDs.remove(oldest)
        }
    }

    private fun flushStaleLocked(now: Long) {
        turns.forEach { (id, turn) ->
            if (turn.summarized || turn.terminalOutcome == null) return@forEach
            // With an anchor at 0, a turn is skipped at now = 59,999 and flushed at 60,000. Turns
            // without an outcome are never flushed here.
            if (now - turn.anchorMillis < STALE_TURN_MILLIS) return@forEach
            turn.summarized = true
            markClosedLocked(id)
            emit(summaryEvent(id, turn, releaseReason = staleReason))
        }
    }

    private fun evictClosedTurnsLocked() {
        // Only summarized turns are removable, oldest anchor first, so unsummarized turns can keep
        // the map at or above 64.
        if (turns.size < MAX_RETAINED_TURNS) return
        val removable = turns.filterValues { it.summarized }.toList().sortedBy { it.second.anchorMillis }
        for ((id, _) in removable) {
            if (turns.size < MAX_RETAINED_TURNS) break
            turns.remove(id)
        }
    }

    private fun summarizeIfReadyLocked(turnID: String) {
        val turn = turns[turnID] ?: return
        if (turn.summarized || turn.terminalOutcome == null) return
        // If audio was expected, the turn waits for `markPlaybackEnded` or, failing that, for a
        // stale flush or `release`.
        if (turn.audioExpected && !turn.playbackEnded) return

        turn.summarized = true
        markClosedLocked(turnID)
        emit(summaryEvent(turnID, turn, releaseReason = null))
    }

    private fun summaryEvent(
        turnID: String,
        turn: Turn,
        releaseReason: String?,
    ): AppLogEvent {
        val anchor = turn.anchorMillis
        // Every offset is measured from the anchor and clamped at 0. For example, with an anchor
        // of 1000 and `AsrFinal` at 1350, the summary gives `asr_final_ms` = 350.
        val fields = buildList {
            add(AppLogField.string("turn_id", turnID))
            add(AppLogField.string("业务模式", turn.modeLabel))
            add(AppLogField.string("result", turn.terminalOutcome))
            add(AppLogField.string("anchor", if (turn.fromSpeechStart) "speech_start" else "first_event"))
            if (turn.fromSpeechStart) {
                turn.speechStoppedMillis?.let { stopped ->
                    add(AppLogField.durationMillis("speech_duration_ms", (stopped - anchor).coerceAtLeast(0)))
                }
            }
            Stage.entries.forEach { stage ->
                turn.stageMillis[stage]?.let { at ->
                    add(AppLogField.durationMillis(stage.field, (at - anchor).coerceAtLeast(0)))
                }
            }
            val playStart = turn.stageMillis[Stage.PlaybackStarted]
            val devicePlaying = turn.stageMillis[Stage.DeviceDacPlaybackStarted]
            // Measures from the app's playback start to the device DAC start. For example, 5000
            // and 5120 give 120.
            if (playStart != null && devicePlaying != null) {
                add(
                    AppLogField.durationMillis(
                        "device_playback_latency_ms",
                        (devicePlaying - playStart).coerceAtLeast(0),
                    ),
                )
            }
            turn.terminalReason?.let { add(AppLogField.string("reason", it)) }
            releaseReason?.let { add(AppLogField.string("release_reason", it)) }
        }
        return AppLogEvent(
            domain = AppLogDomain.ProcessingDuration,
            level = AppLogLevel.Info,
            name = SUMMARY_EVENT_NAME,
            message = "本轮链路各阶段偏移已汇总",
            fields = fields,
        )
    }

    internal val retainedTurnCount: Int
        get() = synchronized(lock) { turns.size }

    companion object {
        const val SUMMARY_EVENT_NAME = "单轮链路打点"

        const val MAX_RETAINED_TURNS = 64
        private const val MAX_CLOSED_TURNS = 128
        private const val STALE_TURN_MILLIS = 60_000L
        const val releaseReason = "session_released"
        const val staleReason = "stale_flushed"
    }
}
