/*
 * Describes how token markers are drawn in Compose: marker size, spacing, mode and colour, plus
 * the gaps between tokens and between lines, with a preset for history cards.
 */
package com.zalvoza.translator.shared.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class TokenDecorationStyle(
    val markerSize: Dp,
    val markerSpacing: Dp,
    val markerMode: MarkerMode,
    val markerColor: Color,
    val tokenSpacing: Dp = 6.dp,
    val lineSpacing: Dp = 4.dp,
) {
    /**
     * Declared in the body, so it is always zero and is left out of the constructor, equals and
     * copy.
     */
    val markerVerticalOffset: Dp = 0.dp

    enum class MarkerMode {
        MultipleDots,
        SingleDot,
    }

    companion object {
        fun historyCardDefault(markerColor: Color): TokenDecorationStyle {
            return TokenDecorationStyle(
                markerSize = 2.dp,
                markerSpacing = 2.dp,
                markerMode = MarkerMode.MultipleDots,
                markerColor = markerColor,
                tokenSpacing = 0.dp,
            )
        }
    }
}
