/*
 * Traces a closed, clockwise card outline in pixels. It has a rounded top-left corner, then a top
 * edge that drops through an S-shaped step near the right, a rounded top-right corner about 39dp
 * lower, and straight right and bottom edges with rounded bottom corners. Every measurement comes
 * from ScenarioPracticeDetailCardShapeTokens in Dp. Points near the right are stored as distances
 * from the right edge and turned into absolute x by fromRight, so the step keeps its size and
 * stays pinned to the right as width changes. Only size's width and height are read.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * With the default Density(1f) one dp equals one pixel, so callers drawing on a real screen must
 * pass the actual density. For the edges to run in order, width needs at least 153.51dp plus the
 * 16dp top-left corner, and height at least 55.4302dp plus the 16dp bottom corner, both in pixels.
 */
fun makeScenarioPracticeDetailCardPath(
    size: Size,
    density: Density = Density(1f),
): Path {
    // Scales a token by density, for example 16.dp at density 2 gives 32f. The labelled this picks
    // the Dp receiver, not the Density scope.
    fun Dp.toPxValue(density: Density): Float = with(density) { this@toPxValue.toPx() }

    // Converts a point measured from the right edge into absolute pixel coordinates
    fun Float.fromRight(
        density: Density,
        point: DpPoint,
    ): PxPoint =
        PxPoint(
            x = this - point.x.toPxValue(density),
            y = point.y.toPxValue(density),
        )

    val width = size.width
    val height = size.height
    // apply returns the built Path itself, so each call allocates a fresh path.
    return Path().apply {
        // Start: top-left rounded corner
        moveTo(0f, ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density))

        // Top-left rounded corner
        cubicTo(
            0f,
            ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            0f,
            ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density),
            0f,
        )

        // Top edge to notch
        lineTo(
            width - ScenarioPracticeDetailCardShapeTokens.notchStartFromRight.toPxValue(density),
            0f,
        )

        // Notch: upper curve
        cubicTo(
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveControl1FromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveControl1FromRight).y,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveControl2FromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveControl2FromRight).y,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveEndFromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchCurveEndFromRight).y,
        )

        // Notch: straight edge
        lineTo(
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchLineEndFromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchLineEndFromRight).y,
        )

        // Notch: lower curve
        cubicTo(
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomControl1FromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomControl1FromRight).y,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomControl2FromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomControl2FromRight).y,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomEndFromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.notchBottomEndFromRight).y,
        )

        // Top-right quarter-circle
        lineTo(
            width - ScenarioPracticeDetailCardShapeTokens.topRightInset.toPxValue(density),
            ScenarioPracticeDetailCardShapeTokens.notchBottomEndFromRight.y.toPxValue(density),
        )
        // The corner runs from (width - 16dp, 39.4302dp) down to (width, 55.4302dp). At width 360
        // and density 1 that is (344, 39.43) to (360, 55.43). Its first control shares the step's
        // lower y, so the join with the straight segment stays flat.
        cubicTo(
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.topRightCornerControl1FromRight).x,
            width.fromRight(density, ScenarioPracticeDetailCardShapeTokens.topRightCornerControl1FromRight).y,
            width,
            ScenarioPracticeDetailCardShapeTokens.topRightCornerControl2Y.toPxValue(density),
            width,
            ScenarioPracticeDetailCardShapeTokens.topRightCornerEndY.toPxValue(density),
        )

        // Right edge to bottom-right corner
        lineTo(width, height - ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density))

        // Bottom-right corner
        cubicTo(
            width,
            height - ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            width - ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            height,
            width - ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density),
            height,
        )

        // Bottom edge
        lineTo(ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density), height)

        // Bottom-left corner
        cubicTo(
            ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            height,
            0f,
            height - ScenarioPracticeDetailCardShapeTokens.roundedCornerControlOffset.toPxValue(density),
            0f,
            height - ScenarioPracticeDetailCardShapeTokens.cornerRadius.toPxValue(density),
        )

        // Closing adds the left edge from (0, height - 16dp) back to the start at (0, 16dp).
        // Without it that side would be left open when the path is stroked.
        close()
    }
}
