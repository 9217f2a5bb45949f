package com.zalvoza.translator.services.audio.system

import android.content.Context
import android.media.AudioManager

/**
 * The Android side of the app audio session: holding the session means holding audio focus.
 */
class AndroidSystemAudioSessionAdapter(
    private val focusController: AudioFocusControlling,
) {
    /**
     * True when the session could be taken (focus granted).
     */
    fun activate(): Boolean = focusController.requestPlaybackFocus()

    fun deactivate() {
        focusController.abandonFocus()
    }

    companion object {
        fun fromContext(context: Context): AndroidSystemAudioSessionAdapter =
            AndroidSystemAudioSessionAdapter(
                AndroidAudioFocusController(
                    context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                ),
            )
    }
}
