/*
 * A singleton that holds fixed dp values for bottom panel padding and several corner radii.
 */
package com.zalvoza.translator.shared

import androidx.compose.ui.unit.dp

object AppMetrics {
    val defaultBottomPanelPadding = 32.dp
    val cardCornerRadius = 16.dp
    val dialogCornerRadius = 12.dp
    val sheetCornerRadius = 16.dp
    val pillButtonCornerRadius = 16.dp
    val toastCornerRadius = 16.dp
}
