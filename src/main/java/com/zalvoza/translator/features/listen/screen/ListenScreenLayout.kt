/*
 * Computes how much of a fixed banner height is left once the current status-bar inset is taken
 * away, with a floor on the result.
 */
package com.zalvoza.translator.features.listen.screen

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/** Banner content height left below the status bar, never less than [minimumHeight]. */
@Composable
fun listenBannerContentHeight(permanentHeight: Dp, minimumHeight: Dp = 64.dp): Dp {
    val density = LocalDensity.current
    // getTop reports pixels, so the inset is converted back to Dp with the same density; for
    // example, 120.dp minus a 24.dp inset leaves 96.dp.
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    return (permanentHeight - statusBarHeight).coerceAtLeast(minimumHeight)
}
