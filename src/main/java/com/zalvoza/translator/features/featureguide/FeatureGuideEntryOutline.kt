/*
 * Builds the outline path for one guide page's entry within the given bounds. Degenerate bounds
 * give an empty path and very flat bounds give a plain rounded rectangle. Otherwise each page gets
 * its own shape of straight edges joined by cubic corners.
 */
package com.zalvoza.translator.features.featureguide

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path

// Outline points are laid out on a 112x64 design grid and scaled into the given bounds.
internal fun featureGuideEntryOutline(
    page: FeatureGuidePage,
    bounds: Rect,
): Path = Path().apply {
    val originalWidth = bounds.width
    val originalHeight = bounds.height
    // A zero or negative size leaves the path empty, which also keeps the aspect ratio below from
    // dividing by zero.
    if (originalWidth <= 0f || originalHeight <= 0f) return@apply

    fun x(value: Float) = bounds.left + value * originalWidth / 112f
    fun y(value: Float) = bounds.top + value * originalHeight / 64f
    // Bounds much flatter than the design grid get a plain rounded rectangle instead.
    if (originalHeight / originalWidth < 0.45f) {
        // For example, bounds of 100x40 have a ratio of 0.4, below 0.45, so they get a corner
        // radius of 40*12/64 = 7.5, the same corner size the grid shapes use.
        addRoundRect(RoundRect(bounds, CornerRadius(originalHeight * 12f / 64f)))
        return@apply
    }
    val path = this
    when (page) {
        // The right edge is straight at x=112, while the left edge leans from x=6 at the top to
        // x=2 at the bottom.
        FeatureGuidePage.GrowthReport -> {
            moveTo(x(16f), y(0f))
            lineTo(x(101f), y(0f))
            cubicTo(x(108f), y(0f), x(112f), y(5f), x(112f), y(12f))
            lineTo(x(112f), y(52f))
            cubicTo(x(112f), y(59f), x(107f), y(64f), x(100f), y(64f))
            lineTo(x(12f), y(64f))
            cubicTo(x(5f), y(64f), x(1f), y(59f), x(2f), y(52f))
            lineTo(x(6f), y(12f))
            cubicTo(x(7f), y(5f), x(9f), y(0f), x(16f), y(0f))
        }

        // This is the mirror of GrowthReport: the left edge is straight at x=0, while the right
        // edge leans from x=111 to x=106.
        FeatureGuidePage.Textbooks -> {
            moveTo(x(11f), y(0f))
            lineTo(x(100f), y(0f))
            cubicTo(x(107f), y(0f), x(112f), y(5f), x(111f), y(12f))
            lineTo(x(106f), y(52f))
            cubicTo(x(105f), y(59f), x(102f), y(64f), x(96f), y(64f))
            lineTo(x(11f), y(64f))
            cubicTo(x(4f), y(64f), x(0f), y(59f), x(0f), y(52f))
            lineTo(x(0f), y(12f))
            cubicTo(x(0f), y(5f), x(4f), y(0f), x(11f), y(0f))
        }
    }
    // Only the two shaped outlines reach this point, since the early returns skip it.
    path.close()
}
