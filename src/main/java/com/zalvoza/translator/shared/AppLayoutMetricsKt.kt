/*
 * Converts the navigation bar's bottom inset from pixels to dp and passes it to
 * AppLayoutMetrics.fixedBottomPadding.
 */
@file:JvmName("AppLayoutMetricsKt")

package com.zalvoza.translator.shared

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable
fun appFixedBottomPadding(): Dp {
    val density = LocalDensity.current
    // For example, 126px at density 3 is 42dp, which is over the 40dp threshold, so the padding is
    // 50dp.
    val bottom = with(density) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    return AppLayoutMetrics.fixedBottomPadding(bottom)
}
