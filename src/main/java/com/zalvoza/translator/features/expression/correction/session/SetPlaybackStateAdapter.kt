/*
 * A function object that passes an item ID, audio path and playback state to the coordinator. It
 * returns true only when the matching segment's playback state changed.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.features.expression.foundation.session.ExpressionSessionPlaybackState

internal class SetPlaybackStateAdapter(
    private val coordinator: CorrectionSessionCoordinator
) : (String, String, ExpressionSessionPlaybackState) -> Boolean {
    override fun invoke(
        first: String,
        second: String,
        state: ExpressionSessionPlaybackState
    ): Boolean = coordinator.setPlaybackStateForItemAudio(first, second, state)
}
