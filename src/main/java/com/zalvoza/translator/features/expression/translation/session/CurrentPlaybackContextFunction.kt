/*
 * Exposes the coordinator's current playback context as a plain no-argument function that asks the
 * coordinator afresh on every call.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.services.audio.AudioPlaybackContext

internal class CurrentPlaybackContextFunction(
    private val receiver: TranslationSessionCoordinator,
) : () -> AudioPlaybackContext {
    override fun invoke(): AudioPlaybackContext =
        receiver.currentPlaybackContext()
}
