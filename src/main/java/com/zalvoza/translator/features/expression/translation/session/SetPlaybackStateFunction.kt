/*
 * Adapts the coordinator's playback-state update to a three-argument function taking item id,
 * audio path and new state, and returning whether a segment actually changed.
 */
package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionPlaybackState

internal class SetPlaybackStateFunction(
    private val receiver: TranslationSessionCoordinator,
) : (String, String, ExpressionSessionPlaybackState) -> Boolean {
    override fun invoke(
        first: String,
        second: String,
        third: ExpressionSessionPlaybackState,
    ): Boolean = receiver.setPlaybackStateForItemAudio(first, second, third)
}
