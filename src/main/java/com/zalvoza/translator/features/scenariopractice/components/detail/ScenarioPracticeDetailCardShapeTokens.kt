/*
 * Holds every Dp measurement the card path reads. Points named FromRight give x as a distance in
 * from the right edge and y down from the top. Plain Dp values are edge offsets or absolute y
 * positions.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object ScenarioPracticeDetailCardShapeTokens {
    val cornerRadius: Dp = 16.dp
    val roundedCornerControlOffset: Dp = 7.16343.dp

    /**
     * The step covers x from 153.51dp to 118.01dp from the right and y from 0 to 39.4302dp.
     */
    val notchStartFromRight: Dp = 153.51.dp
    val notchCurveEndFromRight = DpPoint(138.15.dp, 11.5202.dp)
    val notchCurveControl1FromRight = DpPoint(146.399.dp, 0f.dp)
    val notchCurveControl2FromRight = DpPoint(140.141.dp, 4.69342.dp)
    val notchLineEndFromRight = DpPoint(133.37.dp, 27.91.dp)
    val notchBottomEndFromRight = DpPoint(118.01.dp, 39.4302.dp)
    val notchBottomControl1FromRight = DpPoint(131.379.dp, 34.7368.dp)
    val notchBottomControl2FromRight = DpPoint(125.121.dp, 39.4302.dp)

    /**
     * This matches cornerRadius, so the top-right corner spans 16dp each way, from y 39.4302 to
     * 55.4302.
     */
    val topRightInset: Dp = 16.dp
    val topRightCornerControl1FromRight = DpPoint(7.164.dp, 39.4302.dp)
    val topRightCornerControl2Y: Dp = 46.5937.dp
    val topRightCornerEndY: Dp = 55.4302.dp
}
