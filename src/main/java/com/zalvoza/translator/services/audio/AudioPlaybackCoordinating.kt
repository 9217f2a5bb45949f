/*
 * Contract for serializing playback: callers reserve ordered slots per context, fill them with
 * automatic requests or play right away, and clear or stop by context or globally. Events go to
 * one handler and to observers bound to a coroutine scope.
 */
package com.zalvoza.translator.services.audio

import kotlinx.coroutines.CoroutineScope

interface AudioPlaybackCoordinating {
    var onPlaybackEvent: ((CoordinatedAudioPlaybackEvent) -> Unit)?

    fun addPlaybackEventObserver(
        scope: CoroutineScope,
        observer: (CoordinatedAudioPlaybackEvent) -> Unit,
    ): AudioPlaybackObservation

    fun registerAutomaticPlaybackSlot(
        context: AudioPlaybackContext,
        itemID: String,
        orderKey: Int,
    )

    fun enqueueAutomatic(request: AudioPlaybackRequest): Boolean

    fun playImmediate(request: AudioPlaybackRequest)

    fun playManual(request: AudioPlaybackRequest)

    fun discardAutomaticPlaybackSlot(context: AudioPlaybackContext, itemID: String)

    fun stopAndClear(context: AudioPlaybackContext)

    fun stopAndClear()

    fun clearQueued(context: AudioPlaybackContext)

    fun clearQueue()

    fun invalidateContext(context: AudioPlaybackContext)
}
