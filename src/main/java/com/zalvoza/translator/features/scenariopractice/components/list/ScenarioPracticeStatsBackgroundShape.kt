/*
 * Builds the stats background outline by adding a rounded rectangle and an upward triangle to one
 * Path, then returns that path as a generic outline.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Rounded rectangle with a small triangular arrow pointing up from its top edge.
 */
internal class ScenarioPracticeStatsBackgroundShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Sizes are given in dp and converted with the supplied density, so the corners and arrow
        // keep the same on-screen size at any density.
        val cornerRadius = with(density) { 14.dp.toPx() }
        val arrowWidth = with(density) { 18.dp.toPx() }
        val arrowHeight = with(density) { 9.dp.toPx() }
        val arrowCenterX = with(density) { 27.dp.toPx() }

        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(0f, 0f, size.width, size.height),
                    radiusX = cornerRadius,
                    radiusY = cornerRadius,
                )
            )
            // The arrow's base sits on the top edge and its tip is at a negative y, so the tip is
            // drawn above the given bounds. For example, the base runs from 18 dp to 36 dp from
            // the left, and the tip is 9 dp above the edge.
            moveTo(arrowCenterX - arrowWidth / 2f, 0f)
            lineTo(arrowCenterX, -arrowHeight)
            lineTo(arrowCenterX + arrowWidth / 2f, 0f)
            close()
        }

        // Generic is used because the path holds two subpaths, which neither the rectangle nor the
        // rounded-rectangle outline can express.
        return Outline.Generic(path)
    }
}
