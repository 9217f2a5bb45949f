/*
 * Adapts the composition's automatic continuation delay lookup into a plain function from a
 * playback context to milliseconds.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.audio.AudioPlaybackContext

internal class AudioPlaybackDelayProvider(
    private val receiver: TranslatorAppMainComposition,
) : (AudioPlaybackContext) -> Long {
    override fun invoke(context: AudioPlaybackContext): Long =
        receiver.expressionAutomaticContinuationDelayMillis(context)
}
