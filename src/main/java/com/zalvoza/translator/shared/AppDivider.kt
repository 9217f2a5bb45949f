/*
 * Wraps Material 3's HorizontalDivider with a 1 dp line in the secondary surface colour as
 * defaults, and callers may override both.
 */
package com.zalvoza.translator.shared

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A horizontal hairline between rows.
 */
@Composable
fun AppDivider(
    modifier: Modifier = Modifier,
    color: Color = AppColors.surfaceSecondary,
    thickness: Dp = 1.dp,
) {
    HorizontalDivider(modifier = modifier, thickness = thickness, color = color)
}
