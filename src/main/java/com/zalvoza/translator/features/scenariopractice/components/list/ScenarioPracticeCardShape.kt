/*
 * Builds the outline of a scenario card as one closed Compose Path: a box with curved left
 * corners, a run of curves and lines near the top-right, and a curved bottom-right corner. Every
 * offset comes from dp tokens converted to pixels with the given density. Points near the right
 * side go through the two helpers at the end, measured inward from the right and either down from
 * the top or up from the bottom. The outline is traced in one pass that starts just right of the
 * top-left corner and ends back at that point.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density

/**
 * Inset moves every edge inward by that many pixels; the default density of 1 treats each dp as
 * one pixel.
 */
fun makeScenarioPracticeCardPath(
    size: Size,
    inset: Float = 0f,
    density: Density = Density(1f),
): Path {
    // For a 300x100 size with inset 2, the box spans left 2, top 2, right 298, bottom 98.
    val left = 0f + inset
    val top = 0f + inset
    val right = size.width - inset
    val bottom = size.height - inset

    return Path().apply {
        // Starts one corner radius right of the left edge so that the last top-left curve can end
        // exactly here.
        moveTo(left + density.run { ScenarioPracticeCardShapeTokens.cornerRadius.toPx() }, top)

        // The straight top edge stops topEdgeToCutout short of the right edge, where the top-right
        // sequence begins.
        lineTo(right - density.run { ScenarioPracticeCardShapeTokens.topEdgeToCutout.toPx() }, top)

        // Every point in the top-right sequence is an offset from the top-right corner, so this
        // part keeps its shape at any card width.
        cubicTo(
            x1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1Control1).x,
            y1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1Control1).y,
            x2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1Control2).x,
            y2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1Control2).y,
            x3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1End).x,
            y3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve1End).y,
        )

        lineTo(
            fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutLineEnd).x,
            fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutLineEnd).y,
        )

        cubicTo(
            x1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2Control1).x,
            y1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2Control1).y,
            x2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2Control2).x,
            y2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2Control2).y,
            x3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2End).x,
            y3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutCurve2End).y,
        )

        lineTo(
            fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutShelfEnd).x,
            fromRight(right, top, density, ScenarioPracticeCardShapeTokens.cutoutShelfEnd).y,
        )

        // This curve ends on the right edge at rightEdgeTop, and a straight line runs down from
        // there.
        cubicTo(
            x1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTopControl1).x,
            y1 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTopControl1).y,
            x2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTopControl2).x,
            y2 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTopControl2).y,
            x3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTop).x,
            y3 = fromRight(right, top, density, ScenarioPracticeCardShapeTokens.rightEdgeTop).y,
        )

        // Switches to bottom-anchored offsets, so the straight right edge grows with card height
        // while the bottom-right curve keeps its shape.
        lineTo(
            fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightEdgeBottom).x,
            fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightEdgeBottom).y,
        )

        cubicTo(
            x1 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomControl1).x,
            y1 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomControl1).y,
            x2 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomControl2).x,
            y2 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomControl2).y,
            x3 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomCurveEnd).x,
            y3 = fromRightBottom(right, bottom, density, ScenarioPracticeCardShapeTokens.rightBottomCurveEnd).y,
        )

        // The bottom edge runs straight to one corner radius short of the left edge.
        lineTo(
            left + density.run { ScenarioPracticeCardShapeTokens.cornerRadius.toPx() },
            bottom,
        )

        // Bottom-left corner: the first control point lies on the bottom edge and the second on
        // the left edge, ending one radius above the bottom.
        cubicTo(
            left + density.run { ScenarioPracticeCardShapeTokens.leftBottomControl1X.toPx() },
            bottom,
            left,
            bottom - density.run { ScenarioPracticeCardShapeTokens.leftBottomControl2YOffset.toPx() },
            left,
            bottom - density.run { ScenarioPracticeCardShapeTokens.cornerRadius.toPx() },
        )

        lineTo(left, top + density.run { ScenarioPracticeCardShapeTokens.cornerRadius.toPx() })

        // The top-left corner mirrors the bottom-left one and ends on the starting point, so
        // close() adds no visible segment.
        cubicTo(
            left,
            top + density.run { ScenarioPracticeCardShapeTokens.leftTopControl1Y.toPx() },
            left + density.run { ScenarioPracticeCardShapeTokens.leftTopControl2X.toPx() },
            top,
            left + density.run { ScenarioPracticeCardShapeTokens.cornerRadius.toPx() },
            top,
        )

        close()
    }
}

/**
 * Converts a dp offset to a pixel point measured leftward from the right edge and downward from
 * the top; for example right 300, top 0, density 2 and point (10dp, 4dp) give (280, 8).
 */
private fun fromRight(right: Float, top: Float, density: Density, point: DpPoint): PxPoint {
    return PxPoint(
        x = right - density.run { point.x.toPx() },
        y = top + density.run { point.y.toPx() },
    )
}

/**
 * Works like fromRight, except that y is measured upward from the bottom; for example bottom 100,
 * density 2 and y of 4dp give y 92.
 */
private fun fromRightBottom(right: Float, bottom: Float, density: Density, point: DpPoint): PxPoint {
    return PxPoint(
        x = right - density.run { point.x.toPx() },
        y = bottom - density.run { point.y.toPx() },
    )
}
