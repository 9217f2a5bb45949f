/*
 * A function object returning the coordinator's current playback context, whose generation grows
 * with each recognition stop.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.services.audio.AudioPlaybackContext

internal class CurrentPlaybackContextAdapter(
    private val coordinator: CorrectionSessionCoordinator
) : () -> AudioPlaybackContext? {
    override fun invoke(): AudioPlaybackContext? = coordinator.currentPlaybackContext()
}
