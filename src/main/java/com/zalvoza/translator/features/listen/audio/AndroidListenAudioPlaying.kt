/*
 * Plays a local audio file through Android MediaPlayer, coordinating an optional playback session
 * and reporting back through callbacks. play() drops any earlier player, records the autoplay wish
 * and start position, then prepares asynchronously. The prepared listener activates the session,
 * reports the duration, seeks, and starts only if shouldPlay still holds. That way a pause() or
 * resume() issued during preparation decides whether playback begins. Player errors release the
 * player, are logged and go to onError. stop() deactivates the session while release() discards
 * prepared playback; both also drop the player.
 */
package com.zalvoza.translator.features.listen.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.zalvoza.translator.services.audio.system.AppAudioPlaybackSessionControlling
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.File

class AndroidListenAudioPlaying(
    private val session: AppAudioPlaybackSessionControlling? = null,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log
) : ListenAudioPlaying {
    override var onFinished: (() -> Unit)? = null
    override var onError: ((Throwable) -> Unit)? = null
    override var onDurationChanged: ((Long) -> Unit)? = null

    private var player: MediaPlayer? = null
    /**
     * Read by the prepared listener, so calls made while preparation is still running decide
     * whether start() happens.
     */
    private var shouldPlay: Boolean = false
    private var startPositionMillis: Long = 0
    /**
     * Set only after the session activates; resume() checks it to avoid calling start() on a
     * player that is not yet prepared.
     */
    private var isPrepared: Boolean = false

    override val hasPlayableInstance: Boolean
        get() = player != null

    override fun play(file: File, positionMillis: Long, autoPlay: Boolean) {
        // Each call builds a fresh MediaPlayer, so the earlier one is reset, released and its
        // prepared flag cleared first.
        releasePlayer()
        session?.prepareForPlayback()
        shouldPlay = autoPlay
        startPositionMillis = positionMillis

        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        mediaPlayer.setOnPreparedListener { prepared ->
            try {
                session?.activateForPlayback()
            } catch (error: Throwable) {
                reportPlaybackFailure(error, "播放会话激活失败，放弃本次起播")
                onError?.invoke(error)
                return@setOnPreparedListener
            }
            isPrepared = true
            onDurationChanged?.invoke(prepared.duration.toLong())
            // A position of 0 skips the seek; for example 15000 ms seeks to 15 s before any start.
            if (startPositionMillis > 0L) {
                prepared.seekTo(startPositionMillis.toInt())
            }
            if (shouldPlay) {
                prepared.start()
            }
        }
        mediaPlayer.setOnCompletionListener {
            onFinished?.invoke()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            releasePlayer()
            val error = IllegalStateException("MediaPlayer error what=$what extra=$extra")
            reportPlaybackFailure(error, "MediaPlayer 报错 what=$what extra=$extra")
            onError?.invoke(error)
            // Returning true marks the error handled, so MediaPlayer does not also fire the
            // completion listener.
            true
        }

        // A bad path or a prepareAsync failure is passed straight to onError instead of being
        // thrown to the caller.
        runCatching {
            mediaPlayer.setDataSource(file.absolutePath)
            mediaPlayer.prepareAsync()
        }.onFailure { error ->
            onError?.invoke(error)
        }
    }

    override fun pause() {
        shouldPlay = false
        runCatching {
            // Only a playing player is paused; exceptions from an invalid player state are
            // swallowed.
            player?.takeIf { it.isPlaying }?.pause()
        }
    }

    override fun resume() {
        shouldPlay = true
        runCatching {
            // Before preparation nothing starts here; the shouldPlay flag set above lets the
            // prepared listener start playback instead.
            player?.takeIf { isPrepared && it.isPlaying.not() }?.start()
        }
    }

    override fun stop() {
        shouldPlay = false
        releasePlayer()
        runCatching {
            session?.deactivatePlaybackSession()
        }
    }

    override fun release() {
        shouldPlay = false
        releasePlayer()
        runCatching {
            session?.discardPreparedPlayback()
        }
    }

    override fun positionMillis(): Long {
        // Yields 0 when there is no player or currentPosition throws.
        return player
            ?.let { runCatching { it.currentPosition.toLong() }.getOrDefault(0L) }
            ?: 0L
    }

    private fun reportPlaybackFailure(
        error: Throwable?,
        message: String
    ) {
        logEvent(
            AppLogEvent(
                AppLogDomain.App,
                AppLogLevel.Error,
                "熏听播放器起播失败",
                message,
                error?.let { AppLogField.errorSummary(it) }.orEmpty()
            )
        )
    }

    private fun releasePlayer() {
        // Failures in reset or release are ignored so the reference and the prepared flag are
        // still cleared below.
        player?.runCatching {
            reset()
            release()
        }
        player = null
        isPrepared = false
    }
}
