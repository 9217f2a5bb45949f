/*
 * Implements ScenarioPracticePlaybackControlling as a singleton whose every operation returns
 * immediately without effect, so requests are accepted but nothing plays, stops or restores, and
 * calls may come in any order.
 */
package com.zalvoza.translator.features.scenariopractice.pipeline

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.services.audio.AudioPlaybackObservation
import com.zalvoza.translator.services.audio.AudioPlaybackRequest
import com.zalvoza.translator.services.audio.CoordinatedAudioPlaybackEvent
import kotlinx.coroutines.CoroutineScope

/** 空操作的播放控制器。 */
object NoopScenarioPracticePlaybackController : ScenarioPracticePlaybackControlling {
    /**
     * Never calls the observer and ignores scope; each call returns a new observation whose cancel
     * also does nothing.
     */
    override fun addPlaybackEventObserver(
        scope: CoroutineScope,
        observer: (CoordinatedAudioPlaybackEvent) -> Unit
    ): AudioPlaybackObservation = object : AudioPlaybackObservation {
        override fun cancel() = Unit
    }
    override fun forceRestore() = Unit
    override fun stopAndClear(context: AudioPlaybackContext) = Unit
    override fun stopAndClear() = Unit
    override fun preparePlayback(request: AudioPlaybackRequest) = Unit
    override fun playImmediate(request: AudioPlaybackRequest) = Unit
    override fun playManual(request: AudioPlaybackRequest) = Unit
    override fun invalidateContext(context: AudioPlaybackContext) = Unit
    override fun close() = Unit
}
