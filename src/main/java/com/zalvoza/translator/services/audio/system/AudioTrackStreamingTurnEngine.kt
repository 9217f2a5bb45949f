/*
 * Plays one streaming turn's 16-bit mono PCM through a stream-mode AudioTrack on its own thread.
 * start builds the track and launches the thread, which reads chunks from the turn with a timeout,
 * writes each chunk fully and counts the frames written. On Ended it waits for playback to reach
 * that count, then releases the track and calls onEnded. On Discarded it releases at once and
 * calls onDiscarded, and any thrown error releases and calls onError. stop sets a volatile flag
 * and interrupts the thread, and each callback is skipped if that flag is already set.
 */
package com.zalvoza.translator.services.audio.system

import android.media.AudioFormat
import android.media.AudioTrack

import com.zalvoza.translator.services.qiduoduo.QiduoduoStreamingAudioHub
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

class AudioTrackStreamingTurnEngine(
    private val turn: QiduoduoStreamingAudioHub.StreamingTurn,
    private val onEnded: () -> Unit,
    private val onDiscarded: () -> Unit,
    private val onError: (Throwable) -> Unit,
    private val sampleRate: Int = 24_000,
) : StreamingTurnEngine {
    /**
     * Volatile because stop writes it on the caller's thread while the playback thread reads it.
     */
    @Volatile
    private var stopRequested: Boolean = false

    /**
     * Set by start and used as the guard against a second start.
     */
    private var thread: Thread? = null

    override fun start() {
        check(thread == null) { "StreamingTurnEngine can only be started once" }

        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer holds at least 200 ms of audio, sampleRate / 5 frames of 2 bytes each, so
        // 24,000 Hz gives 9,600 bytes, raised to the platform minimum if that is larger.
        val track = AudioTrack.Builder()
            .setAudioAttributes(playbackAudioAttributes())
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBufferSize, sampleRate / 5 * Short.SIZE_BYTES))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        thread = Thread {
            runPlaybackLoop(track)
        }.apply {
            name = "qiduoduo-stream-playback"
            start()
        }
    }

    override fun stop() {
        stopRequested = true
        // The interrupt breaks a blocking read or sleep, and the flag set first keeps the
        // resulting exception from reaching onError.
        thread?.interrupt()
    }

    private fun runPlaybackLoop(track: AudioTrack) {
        // Counted in frames so it can be compared with the track's playback head while draining.
        var framesWritten = 0L
        try {
            track.play()
            while (!stopRequested) {
                when (val read = turn.read(READ_TIMEOUT_MILLIS)) {
                    is QiduoduoStreamingAudioHub.StreamRead.Chunk -> {
                        var offset = 0
                        // A stream-mode write may take fewer bytes than offered, so this loops
                        // until the chunk is consumed or stop is requested.
                        while (offset < read.pcm.size && !stopRequested) {
                            val written = track.write(read.pcm, offset, read.pcm.size - offset)
                            if (written < 0) {
                                throw IllegalStateException("AudioTrack write failed: $written")
                            }
                            offset += written
                            // Each mono 16-bit frame is 2 bytes.
                            framesWritten += written / Short.SIZE_BYTES
                        }
                    }

                    QiduoduoStreamingAudioHub.StreamRead.Ended -> {
                        // Ended can arrive while queued audio is still unplayed, and releasing the
                        // track now would cut off that tail.
                        awaitDrain(track, framesWritten)
                        releaseQuietly(track)
                        if (!stopRequested) {
                            onEnded()
                        }
                        return
                    }

                    QiduoduoStreamingAudioHub.StreamRead.Discarded -> {
                        releaseQuietly(track)
                        if (!stopRequested) {
                            onDiscarded()
                        }
                        return
                    }

                    // A timeout just returns to the loop so stopRequested is checked again at
                    // least every 250 ms.
                    QiduoduoStreamingAudioHub.StreamRead.Timeout -> Unit
                }
            }
            // Reached only when stop ended the loop, so no callback is made.
            releaseQuietly(track)
        } catch (error: Throwable) {
            releaseQuietly(track)
            if (!stopRequested) {
                onError(error)
            }
        }
    }

    private fun awaitDrain(track: AudioTrack, framesWritten: Long) {
        // Wait until every written frame has been played back, or until the
        // deadline is hit, before the turn is reported as ended.
        val deadline = System.currentTimeMillis() + MAX_DRAIN_MILLIS
        while (!stopRequested) {
            // The playback head is a 32-bit count that can wrap, so it is read as an unsigned
            // value.
            val played = track.playbackHeadPosition.toLong() and 0xffff_ffffL
            val remaining = (framesWritten - played).coerceAtLeast(0L)
            if (remaining <= 0L) return
            if (System.currentTimeMillis() >= deadline) {
                AppLogger.shared.log(
                    AppLogEvent(
                        AppLogDomain.Audio,
                        AppLogLevel.Warning,
                        "qiduoduo_stream_drain_timeout",
                        "流式音频排空等待超时",
                        listOf(
                            AppLogField.string("turn_id", turn.turnID),
                            AppLogField.long("frames_written", framesWritten),
                            AppLogField.long("frames_played", played),
                        ),
                    ),
                )
                return
            }
            // The wait roughly matches the unplayed audio, clamped to 10–200 ms: 2,400 frames left
            // at 24,000 Hz gives 100 ms.
            val waitMs = (remaining * 1000 / sampleRate).coerceIn(10L, 200L)
            // A swallowed interrupt here is fine because the loop condition then sees
            // stopRequested.
            runCatching { Thread.sleep(waitMs) }
        }
    }

    private fun releaseQuietly(track: AudioTrack) {
        // Each call is wrapped separately so release still runs if stop throws on a track in a bad
        // state.
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    companion object {
        private const val READ_TIMEOUT_MILLIS = 250L
        /**
         * Upper bound on the drain wait before the turn is reported ended anyway.
         */
        private const val MAX_DRAIN_MILLIS = 2_000L
    }
}
