/*
 * Requests and releases full (AUDIOFOCUS_GAIN) playback audio focus through AudioFocusRequest,
 * keeping the last granted request so abandonFocus can release it; abandoning when nothing was
 * granted does nothing.
 */
package com.zalvoza.translator.services.audio.system

import android.media.AudioFocusRequest
import android.media.AudioManager

class AndroidAudioFocusController(
    private val audioManager: AudioManager,
) : AudioFocusControlling {
    private var activeFocusRequest: AudioFocusRequest? = null
    /**
     * Focus changes, including loss, are ignored, because nothing reacts to them.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener {}

    override fun requestPlaybackFocus(): Boolean = requestPlaybackFocusWithAudioFocusRequest()

    override fun abandonFocus() {
        val request = activeFocusRequest ?: return
        audioManager.abandonAudioFocusRequest(request)
        activeFocusRequest = null
    }

    private fun requestPlaybackFocusWithAudioFocusRequest(): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(playbackAudioAttributes())
            .setOnAudioFocusChangeListener(focusChangeListener)
            .build()
        // A denied request leaves any earlier granted request in place.
        val granted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            activeFocusRequest = request
        }
        return granted
    }
}
