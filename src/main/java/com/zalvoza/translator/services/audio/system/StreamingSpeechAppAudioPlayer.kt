/*
 * Plays speech audio either by passing a file path to the delegate player or, when the streaming
 * hub has a turn for that path, by driving a streaming engine for that turn. The single active
 * playback and the event handler are read and written only on serialQueue: public calls run
 * synchronously on it, while delegate events and engine callbacks are posted to it. Starting a
 * playback first stops the current one, which emits Stopped for it. Late events or callbacks that
 * no longer match the active playback's path, token or turn are dropped, though a stream's turn is
 * still released.
 */
package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaybackTarget
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioEventSerialQueue
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.qiduoduo.QiduoduoStreamingAudioHub
import com.zalvoza.translator.services.qiduoduo.QiduoduoTurnTimeline
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

class StreamingSpeechAppAudioPlayer(
    private val delegate: AppAudioPlaying,
    private val streamingHub: QiduoduoStreamingAudioHub,
    private val playbackSession: AppAudioPlaybackSessionControlling? = null,
    private val turnTimeline: QiduoduoTurnTimeline = QiduoduoTurnTimeline(),
    private val streamEngineFactory: (
        QiduoduoStreamingAudioHub.StreamingTurn,
        onEnded: () -> Unit,
        onDiscarded: () -> Unit,
        onError: (Throwable) -> Unit,
    ) -> StreamingTurnEngine = { turn, onEnded, onDiscarded, onError ->
        AudioTrackStreamingTurnEngine(
            turn = turn,
            onEnded = onEnded,
            onDiscarded = onDiscarded,
            onError = onError,
        )
    },
) : AppAudioPlaying {
    // The file variant needs only path and token to match delegate events; the stream variant also
    // keeps the turn ID, used to match engine callbacks and release the turn, and the engine to
    // stop.
    private sealed class ActivePlayback {
        abstract val filePath: String
        abstract val token: AudioPlaybackToken

        data class File(
            override val filePath: String,
            override val token: AudioPlaybackToken,
        ) : ActivePlayback()

        data class Stream(
            override val filePath: String,
            override val token: AudioPlaybackToken,
            val turnID: String,
            val engine: StreamingTurnEngine,
            val playbackTraceID: String?,
        ) : ActivePlayback()
    }

    // At most one playback is tracked at a time; null means idle.
    private var active: ActivePlayback? = null
    private var playbackEventHandler: ((AppAudioPlaybackEvent) -> Unit)? = null
    private val serialQueue = AudioEventSerialQueue("StreamingSpeechAppAudioPlayer")

    override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)?
        get() {
            // The handler is copied out inside runSync so the read is ordered with the setter and
            // with emit on the queue.
            var handler: ((AppAudioPlaybackEvent) -> Unit)? = null
            serialQueue.runSync { handler = playbackEventHandler }
            return handler
        }
        set(value) = serialQueue.runSync { playbackEventHandler = value }

    override val playbackTarget: AppAudioPlaybackTarget
        get() = delegate.playbackTarget

    init {
        // Only events whose token and path both match the active file playback are forwarded; any
        // event other than Started clears active first, so a later stop does not emit Stopped for
        // a file that already ended.
        delegate.onPlaybackEvent = { event ->
            serialQueue.post {
                val active = active as? ActivePlayback.File ?: return@post
                if (active.token != event.token || active.filePath != event.filePath) return@post
                if (event !is AppAudioPlaybackEvent.Started) {
                    this.active = null
                }
                emit(event)
            }
        }
    }

    override fun prepareSpeechOutput() {
        delegate.prepareSpeechOutput()
    }

    override fun discardPreparedSpeechOutput() {
        delegate.discardPreparedSpeechOutput()
    }

    override fun playAudio(
        filePath: String,
        token: AudioPlaybackToken,
        playbackTraceID: String?,
    ) {
        serialQueue.runSync {
            stopActiveLocked()

            // A path with no streaming turn is played as a plain file through the delegate.
            val streamingTurn = streamingHub.turnForPath(filePath)
            if (streamingTurn == null) {
                active = ActivePlayback.File(filePath, token)
                // If the delegate throws, active is cleared and the exception rethrown, so no
                // stale File entry is left to match events.
                runCatching {
                    delegate.playAudio(filePath, token, playbackTraceID)
                }.onFailure {
                    active = null
                    throw it
                }
                return@runSync
            }

            val turnID = streamingTurn.turnID
            // Path and token are captured so each callback reports the playback it was created
            // for.
            val pathForCallbacks = filePath
            val tokenForCallbacks = token
            // The three callbacks map the engine's end, discard and error to Finished, Stopped and
            // Failed; each is posted so its state change happens on serialQueue.
            val engine = streamEngineFactory(
                streamingTurn,
                {
                    serialQueue.post {
                        completeStream(turnID, AppAudioPlaybackEvent.Finished(pathForCallbacks, tokenForCallbacks))
                    }
                },
                {
                    serialQueue.post {
                        completeStream(turnID, AppAudioPlaybackEvent.Stopped(pathForCallbacks, tokenForCallbacks))
                    }
                },
            ) { error ->
                serialQueue.post {
                    logStreamFailure(turnID, pathForCallbacks, tokenForCallbacks, playbackTraceID, error)
                    completeStream(turnID, AppAudioPlaybackEvent.Failed(
                        pathForCallbacks,
                        tokenForCallbacks,
                        error.message ?: "流式音频播放失败",
                    ))
                }
            }
            val playback = ActivePlayback.Stream(filePath, token, turnID, engine, playbackTraceID)
            // Active is set before start so that a callback posted during start finds this
            // playback once it runs.
            active = playback
            runCatching {
                playbackSession?.activateForPlayback()
                playback.engine.start()
                turnTimeline.markPlaybackStarted(streamingTurn.turnID)
                logStreamEvent("qiduoduo_stream_playback_started", "流式音频播放已开始", playback, null)
                // Started is emitted only after session activation, engine start and the timeline
                // mark have all succeeded.
                emit(AppAudioPlaybackEvent.Started(filePath, token))
            }.onFailure {
                // Any failure in that sequence is undone in full, including releasing the turn,
                // and is rethrown; neither Started nor Stopped is emitted.
                active = null
                runCatching { playback.engine.stop() }
                streamingHub.releaseTurn(playback.turnID)
                runCatching { playbackSession?.deactivatePlaybackSession() }
                logStreamFailure(playback.turnID, filePath, token, playbackTraceID, it)
                throw it
            }
        }
    }

    override fun stopPlayback() {
        serialQueue.runSync { stopActiveLocked() }
    }

    // Blocks until posted work has drained, so tests can observe the effects of posted callbacks.
    internal fun waitForIdleForTesting() {
        serialQueue.waitUntilIdle()
    }

    // Must be called on serialQueue.
    private fun stopActiveLocked() {
        // Stopping while idle does nothing and emits no event.
        val playback = active ?: return
        when (playback) {
            is ActivePlayback.File -> {
                // Clearing active before stopping the delegate means a delegate event for this
                // playback posted afterwards no longer matches and is not forwarded.
                active = null
                delegate.stopPlayback()
                emit(AppAudioPlaybackEvent.Stopped(playback.filePath, playback.token))
            }
            is ActivePlayback.Stream -> {
                active = null
                // Engine stop and session deactivation are wrapped so a failure there still lets
                // the turn be released, the timeline marked and Stopped emitted.
                runCatching { playback.engine.stop() }
                streamingHub.releaseTurn(playback.turnID)
                runCatching { playbackSession?.deactivatePlaybackSession() }
                turnTimeline.markPlaybackEnded(playback.turnID)
                logStreamEvent("qiduoduo_stream_playback_stopped", "流式音频播放已停止", playback, null)
                emit(AppAudioPlaybackEvent.Stopped(playback.filePath, playback.token))
            }
        }
    }

    // Runs on the queue from engine callbacks. The turn is released in both branches, but only a
    // match on turn ID and token ends the active playback. Example: stream A is replaced by B,
    // then A's end callback arrives; its turn ID differs, so A's turn is released and nothing is
    // emitted.
    private fun completeStream(turnID: String, event: AppAudioPlaybackEvent) {
        val playback = active as? ActivePlayback.Stream
        if (playback == null || playback.turnID != turnID || playback.token != event.token) {
            streamingHub.releaseTurn(turnID)
            return
        }

        active = null
        streamingHub.releaseTurn(turnID)
        runCatching { playbackSession?.deactivatePlaybackSession() }
        turnTimeline.markPlaybackEnded(turnID)
        // The result field holds the event's class name, such as Finished or Stopped.
        logStreamEvent("qiduoduo_stream_playback_completed", "流式音频播放已收尾", playback, event::class.simpleName)
        emit(event)
    }

    // Called only on the queue, so handler calls are ordered with handler changes.
    private fun emit(event: AppAudioPlaybackEvent) {
        playbackEventHandler?.invoke(event)
    }

    // Writes an Info record for a stream playback; the result field is left out when result is
    // null.
    private fun logStreamEvent(
        name: String,
        message: String,
        playback: ActivePlayback.Stream,
        result: String?,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = AppLogLevel.Info,
                name = name,
                message = message,
                fields = listOfNotNull(
                    AppLogField.string("turn_id", playback.turnID),
                    AppLogField.string("file_path", playback.filePath),
                    AppLogField.string("playback_token", playback.token.id),
                    AppLogField.string("playback_trace_id", playback.playbackTraceID),
                    result?.let { AppLogField.string("result", it) },
                ),
            ),
        )
    }

    // Takes separate values rather than a Stream, since the failing playback may no longer be
    // active; error summary fields are appended after the identifying fields.
    private fun logStreamFailure(
        turnID: String,
        filePath: String,
        token: AudioPlaybackToken,
        playbackTraceID: String?,
        error: Throwable,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = AppLogLevel.Error,
                name = "qiduoduo_stream_playback_failed",
                message = "流式音频播放失败",
                fields = listOfNotNull(
                    AppLogField.string("turn_id", turnID),
                    AppLogField.string("file_path", filePath),
                    AppLogField.string("playback_token", token.id),
                    AppLogField.string("playback_trace_id", playbackTraceID),
                ) + AppLogField.errorSummary(error),
            ),
        )
    }
}
