/*
 * Holds fixed dp measurements for a card outline: a corner radius, a distance along the top edge,
 * and named points that group into curve ends with two controls each, a line end and a shelf end.
 * Every value is in dp, so it must be converted with the current density before it is drawn.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

import androidx.compose.ui.unit.dp

internal object ScenarioPracticeCardShapeTokens {
    val cornerRadius = 16.dp

    val topEdgeToCutout = 51.885.dp
    val cutoutCurve1End = DpPoint(44.701.dp, 5.345.dp)
    val cutoutCurve1Control1 = DpPoint(48.573.dp, 0.dp)
    val cutoutCurve1Control2 = DpPoint(45.653.dp, 2.173.dp)
    val cutoutLineEnd = DpPoint(39.848.dp, 22.021.dp)
    val cutoutCurve2End = DpPoint(24.044.dp, 33.278.dp)
    val cutoutCurve2Control1 = DpPoint(37.754.dp, 28.499.dp)
    val cutoutCurve2Control2 = DpPoint(31.330.dp, 33.278.dp)
    val cutoutShelfEnd = DpPoint(8.124.dp, 33.278.dp)
    val rightEdgeTop = DpPoint(0.624.dp, 41.394.dp)
    val rightEdgeTopControl1 = DpPoint(3.937.dp, 33.278.dp)
    val rightEdgeTopControl2 = DpPoint(0.560.dp, 36.707.dp)
    val rightEdgeBottom = DpPoint(1.756.dp, 15.263.dp)
    val rightBottomCurveEnd = DpPoint(17.255.dp, 0.dp)
    val rightBottomControl1 = DpPoint(1.886.dp, 6.796.dp)
    val rightBottomControl2 = DpPoint(8.787.dp, 0.dp)

    /**
     * Unlike the DpPoint values above, these are single dp values, so each fixes only one
     * coordinate.
     */
    val leftBottomControl1X = 7.440.dp
    val leftBottomControl2YOffset = 6.940.dp
    val leftTopControl1Y = 7.440.dp
    val leftTopControl2X = 7.440.dp
}
