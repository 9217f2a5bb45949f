/*
 * Draws a rounded, color-filled placeholder box of a given height, used to stand in for content
 * that is still loading. The box spans the full available width unless a width is passed. Its
 * semantics are cleared so screen readers skip it.
 */
package com.zalvoza.translator.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppSkeletonBlock(
    height: Dp,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    cornerRadius: Dp = 8.dp,
    color: Color = AppColors.skeletonBackground
) {
    // The clip comes before the background so the fill is drawn with rounded corners; in the
    // reverse order the corners would stay square.
    Box(
        modifier = modifier
            .then(
                if (width == null) {
                    // A null width gives a bar as wide as its parent; for example, height 16.dp
                    // gives a full-width bar 16.dp tall.
                    Modifier
                        .fillMaxWidth()
                        .height(height)
                } else {
                    Modifier.size(width, height)
                }
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(color)
            .clearAndSetSemantics {}
    )
}
