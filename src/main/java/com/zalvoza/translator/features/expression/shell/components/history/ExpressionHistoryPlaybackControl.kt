/*
 * Picks the stop icon while a history item is playing and the play icon otherwise.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork

object ExpressionHistoryPlaybackControl {
    fun iconRes(isPlaying: Boolean): Int =
        if (isPlaying) ExpressionArtwork.stopFill else ExpressionArtwork.playFill
}
