/*
 * Playback surface for scenario practice: event observers, a prepare step, immediate and manual
 * play, context invalidation, stopping and gate reset. ScenarioPracticePlaybackController
 * implements it by forwarding to an audio coordinator while driving a playback gate, and close
 * ends that object's use.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackObservation
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent

import kotlinx.coroutines.CoroutineScope

interface ScenarioPracticePlaybackControlling {
    fun addPlaybackEventObserver(
        scope: CoroutineScope,
        observer: (CoordinatedAudioPlaybackEvent) -> Unit
    ): AudioPlaybackObservation

    fun preparePlayback(request: AudioPlaybackRequest)
    fun playImmediate(request: AudioPlaybackRequest)
    fun playManual(request: AudioPlaybackRequest)
    fun invalidateContext(context: AudioPlaybackContext)
    fun stopAndClear()
    fun stopAndClear(context: AudioPlaybackContext)
    fun forceRestore()
    fun close()
}
