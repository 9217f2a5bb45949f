/*
 * Holds an x and y pair of Dp values for shape tokens.
 */
package com.zalvoza.translator.features.scenariopractice.components.detail

import androidx.compose.ui.unit.Dp

internal data class DpPoint(val x: Dp, val y: Dp)
