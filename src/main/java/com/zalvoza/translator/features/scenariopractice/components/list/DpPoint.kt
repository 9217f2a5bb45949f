/*
 * Pairs an x and a y offset, both in dp, as one point.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

import androidx.compose.ui.unit.Dp

internal data class DpPoint(val x: Dp, val y: Dp)
