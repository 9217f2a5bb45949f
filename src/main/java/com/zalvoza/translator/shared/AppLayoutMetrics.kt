package com.zalvoza.translator.shared

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Layout rules for bottom panels. */
object AppLayoutMetrics {
    /** Bottom padding used when there is no hardware/button navigation bar. */
    val designBottomPadding: Dp = AppMetrics.defaultBottomPanelPadding

    /** Navigation bar insets above this are treated as a hardware/button navigation bar. */
    val hardNavigationThreshold: Dp = 40.dp

    /** Space between bottom-panel content and the navigation bar. */
    val hardNavigationGap: Dp = 8.dp

    /**
     * Example: a 48dp button bar gives 56dp. An inset of exactly 40dp or less gives
     * designBottomPadding.
     */
    fun fixedBottomPadding(navigationBarsBottom: Dp): Dp {
        return if (navigationBarsBottom > hardNavigationThreshold) {
            navigationBarsBottom + hardNavigationGap
        } else {
            designBottomPadding
        }
    }
}
