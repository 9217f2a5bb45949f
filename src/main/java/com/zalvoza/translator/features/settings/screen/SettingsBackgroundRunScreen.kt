/*
 * Builds a full-screen guide asking the user to turn on background running. The page background,
 * the looping guide animation, the bottom action bar and the header are stacked in one Box in that
 * order, so each later child draws over the earlier ones. onBack is passed to both
 * AppInteractivePopGestureEnabled and the header, and the bottom button calls onOpenAppSettings.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.zalvoza.translator.R
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.appFixedBottomPadding
import com.zalvoza.translator.shared.AppMetrics
import com.zalvoza.translator.shared.AppPageBackground
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppTextStyles

@Composable
fun SettingsBackgroundRunScreen(
    onOpenAppSettings: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AppInteractivePopGestureEnabled(
        onBack = onBack,
    ) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            AppPageBackground(modifier = Modifier.matchParentSize())

            // The factory runs only when the view is created, so the resource is decoded once
            // rather than on every recomposition. matchParentSize fits the view to the Box without
            // changing the Box's own size.
            AndroidView(
                factory = { context ->
                    GuideGifView(context).apply {
                        setImageResource(R.drawable.app_background_run_guide)
                    }
                },
                modifier = Modifier.matchParentSize(),
            )

            // Placed after the animation so that its gradient fades the bottom of the animation
            // into white behind the button.
            GuideBottomAction(
                onClick = onOpenAppSettings,
                modifier = Modifier.align(Alignment.BottomCenter),
            )

            // Declared last so the header draws over the animation. statusBarsPadding keeps it
            // below the status bar.
            AppPageHeader(
                title = "开启应用后台运行",
                onBack = onBack,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding(),
            )
        }
    }
}

@Composable
private fun BoxScope.GuideBottomAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 228 dp bar whose gradient runs from transparent at the top to solid white at the bottom.
    // The button is aligned to the bar's bottom edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(228.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = 0.94f),
                        Color.White,
                    ),
                ),
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters here. The padding comes before the height, so the 48 dp button is
        // inset from the sides and lifted by the fixed bottom padding. The clip comes before the
        // background, so the fill follows the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = appFixedBottomPadding())
                .height(48.dp)
                .clip(RoundedCornerShape(AppMetrics.pillButtonCornerRadius))
                .background(AppColors.brandPrimary)
                .appPlainClickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "去设置中开启",
                color = SettingsColors.textPrimary,
                style = AppTextStyles.bodyLarge.textStyle,
            )
        }
    }
}
