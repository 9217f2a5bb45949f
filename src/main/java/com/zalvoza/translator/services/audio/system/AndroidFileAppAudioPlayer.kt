/*
 * Drives file playback through one MediaPlayer at a time, tracked as a single Active record under
 * a lock. playAudio stops any previous playback, prepares the session, builds the player,
 * publishes it as active, installs listeners, then prepares it asynchronously. onPrepared, the
 * completion and error listeners, and stopPlayback all end a playback by taking it out of active
 * under the lock. Whoever takes it out releases the player, deactivates the session and emits the
 * single ending event, so racing callbacks cannot report twice.
 */
package com.zalvoza.translator.services.audio.system

import android.media.MediaPlayer

import com.zalvoza.translator.services.audio.AppAudioPlaybackError
import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaybackTarget
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Plays audio files one at a time with MediaPlayer. Each playback reports Started once it sounds,
 * then exactly one of Finished, Stopped or Failed. The session is activated when the file is
 * prepared and deactivated when the playback ends in any way.
 */
class AndroidFileAppAudioPlayer(
    private val playbackSession: AppAudioPlaybackSessionControlling? = null,
    override val playbackTarget: AppAudioPlaybackTarget = AppAudioPlaybackTarget.SystemRoute,
    private val mediaPlayerFactory: () -> MediaPlayer = ::MediaPlayer,
) : AppAudioPlaying {
    /**
     * Listeners capture this record, and it is compared by reference, so a callback can tell
     * whether its playback is still the current one.
     */
    private class Active(
        val filePath: String,
        val token: AudioPlaybackToken,
        val player: MediaPlayer,
    )

    /**
     * The lock guards only the active field; releasing players, session calls and event callbacks
     * all run outside it.
     */
    private val lock = Any()
    private var active: Active? = null

    /**
     * Volatile, so a listener assigned on one thread is seen by MediaPlayer callbacks running on
     * another.
     */
    @Volatile
    override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null

    override fun prepareSpeechOutput() {
        playbackSession?.prepareForPlayback()
    }

    /**
     * Errors from discarding are swallowed, so this call never throws.
     */
    override fun discardPreparedSpeechOutput() {
        runCatching { playbackSession?.discardPreparedPlayback() }
    }

    override fun playAudio(
        filePath: String,
        token: AudioPlaybackToken,
        playbackTraceID: String?,
    ) {
        // A new file always ends the previous playback first, which reports Stopped for it.
        stopPlayback()
        // Not wrapped in runCatching: if preparing fails, the exception leaves before any player
        // is created.
        playbackSession?.prepareForPlayback()
        val player = mediaPlayerFactory()
        val playback = Active(filePath, token, player)
        // Published before the listeners and prepareAsync, so onPrepared's identity check already
        // finds this playback.
        synchronized(lock) { active = playback }
        try {
            player.setAudioAttributes(playbackAudioAttributes())
            player.setOnPreparedListener { onPrepared(playback) }
            player.setOnCompletionListener {
                finish(playback) { AppAudioPlaybackEvent.Finished(filePath, token) }
            }
            // Returning true marks the error handled, so the completion listener does not fire too.
            player.setOnErrorListener { _, what, extra ->
                finish(playback) { AppAudioPlaybackEvent.Failed(filePath, token, "MediaPlayer error what=$what extra=$extra") }
                true
            }
            // setDataSource throws for a path that cannot be opened, which sends control to the
            // catch block below.
            player.setDataSource(filePath)
            // Returns at once; the player starts later in onPrepared.
            player.prepareAsync()
        } catch (error: Throwable) {
            // A file that cannot be opened fails the call itself; no event is reported for it.
            synchronized(lock) { if (active === playback) active = null }
            releaseBestEffort(player)
            runCatching { playbackSession?.discardPreparedPlayback() }
            logStartFailure(filePath, token, playbackTraceID, error)
            throw AppAudioPlaybackError.FailedToStart
        }
    }

    override fun stopPlayback() {
        // Take and clear happen in one locked step, so a second call, or a call with nothing
        // active, returns without an event.
        val playback = synchronized(lock) { active.also { active = null } } ?: return
        releaseBestEffort(playback.player)
        runCatching { playbackSession?.deactivatePlaybackSession() }
        // Stopped is sent even when the player was still preparing, so a playback can end with
        // Stopped without ever having reported Started.
        onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Stopped(playback.filePath, playback.token))
    }

    private fun onPrepared(playback: Active) {
        // A prepare callback for a playback that was already stopped or replaced is ignored; that
        // player was released by whoever cleared it.
        if (synchronized(lock) { active !== playback }) return
        try {
            // If taking the session or starting the player throws, the playback ends as Failed
            // through finish instead of reporting Started.
            playbackSession?.activateForPlayback()
            playback.player.start()
        } catch (error: Throwable) {
            finish(playback) {
                AppAudioPlaybackEvent.Failed(playback.filePath, playback.token, error.message ?: error.toString())
            }
            return
        }
        onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Started(playback.filePath, playback.token))
    }

    // Only the current playback may end itself; a late callback of a replaced one is dropped.
    private fun finish(playback: Active, event: () -> AppAudioPlaybackEvent) {
        // Completion, error and stopPlayback can race; the first to clear active wins, and the
        // others see a different value and return.
        val ended = synchronized(lock) {
            (active === playback).also { isCurrent -> if (isCurrent) active = null }
        }
        if (!ended) return
        releaseBestEffort(playback.player)
        runCatching { playbackSession?.deactivatePlaybackSession() }
        // The event is built only after this playback is known to have ended here.
        onPlaybackEvent?.invoke(event())
    }

    private fun releaseBestEffort(player: MediaPlayer) {
        // Any exception from reset or release is swallowed, so cleanup never throws to the caller.
        runCatching {
            player.reset()
            player.release()
        }
    }

    private fun logStartFailure(
        filePath: String,
        token: AudioPlaybackToken,
        playbackTraceID: String?,
        error: Throwable,
    ) {
        // Logged at Error level in the Audio domain with the token id, the trace id (may be null)
        // and the playback target, plus the error summary fields.
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Audio,
                level = AppLogLevel.Error,
                name = "文件播放启动失败",
                message = "音频文件无法打开，播放未开始",
                fields = listOf(
                    AppLogField.contentLength("file_path", filePath),
                    AppLogField.string("playback_token", token.id),
                    AppLogField.string("playback_trace_id", playbackTraceID),
                    AppLogField.string("playback_target", playbackTarget.playbackTarget),
                ) + AppLogField.errorSummary(error),
            ),
        )
    }
}
