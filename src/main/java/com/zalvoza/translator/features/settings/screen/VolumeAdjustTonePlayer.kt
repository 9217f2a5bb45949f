package com.zalvoza.translator.features.settings.screen

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * The sample sound of the media-volume page: while started it beeps on the music stream every
 * intervalMillis, so the level being set can be heard. stop() pauses it; release() frees the tone
 * generator, after which start() makes a new one.
 */
class VolumeAdjustTonePlayer(
    @Suppress("unused") private val context: Context,
    private val intervalMillis: Long = 1_500L,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var generator: ToneGenerator? = null
    private var isStarted = false

    private val beep = object : Runnable {
        override fun run() {
            if (!isStarted) return
            generator?.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
            handler.postDelayed(this, intervalMillis)
        }
    }

    fun start() {
        if (isStarted) return
        if (generator == null) {
            generator = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }.getOrNull()
        }
        isStarted = true
        handler.post(beep)
    }

    fun stop() {
        isStarted = false
        handler.removeCallbacks(beep)
        generator?.stopTone()
    }

    fun release() {
        stop()
        generator?.release()
        generator = null
    }
}
