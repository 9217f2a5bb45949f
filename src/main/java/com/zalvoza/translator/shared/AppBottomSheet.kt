/*
 * Draws a full-screen dimmed backdrop with a sheet pinned to its bottom edge, and calls onDismiss
 * when the backdrop is tapped or system back is pressed. The sheet has rounded top corners, a
 * shadow and the given colour, and takes its bottom padding from appFixedBottomPadding so its
 * content clears the navigation bar.
 */
package com.zalvoza.translator.shared

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Single bottom-sheet container behaviour: dismiss on backdrop tap or
 * system back.
 */
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = AppColors.sheetBackground,
    content: @Composable BoxScope.() -> Unit,
) {
    // Intercepts system back while this sheet is in composition, so back dismisses the sheet
    // instead of running the default back handling.
    BackHandler(onBack = onDismiss)
    // The backdrop fills the screen and dismisses on tap, and BottomCenter alignment places the
    // sheet at the bottom.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.scrim)
            .appPlainClickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The shadow comes before the clip so it is not cut away, and the clip comes before the
        // background so the colour follows the rounded corners. The padding comes last, so the
        // padded strip is still coloured and still swallows taps.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(
                        topStart = AppMetrics.sheetCornerRadius,
                        topEnd = AppMetrics.sheetCornerRadius,
                    ),
                    ambientColor = Color(0x1A9575FB),
                    spotColor = Color(0x1A9575FB),
                )
                .clip(
                    RoundedCornerShape(
                        topStart = AppMetrics.sheetCornerRadius,
                        topEnd = AppMetrics.sheetCornerRadius,
                    ),
                )
                .background(color)
                // Swallows taps so they don't reach the dismissing backdrop
                .appPlainClickable(true) { }
                .padding(bottom = appFixedBottomPadding()),
            content = content,
        )
    }
}
