/*
 * Defines fixed Compose colors and one brush for the Listen screens. Some values are ARGB
 * literals, and others come from shared AppColors tokens so they follow the app palette. The
 * detail banner scrim is a vertical black gradient: alpha 0.35 at the top, 0.08 at 45% height, and
 * darkest at 0.62 at the bottom.
 */
package com.zalvoza.translator.features.listen.styling

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.zalvoza.translator.shared.AppColors

/** Listen slice-specific colors. */
internal object ListenColors {
    // Home banner content.
    val bannerTitleText: Color = Color.White
    val bannerSubtitleText: Color = Color.White

    // Category-detail banner scrim.
    val detailBannerScrim: Brush = Brush.verticalGradient(
        0f to Color.Black.copy(alpha = 0.35f),
        0.45f to Color.Black.copy(alpha = 0.08f),
        1f to Color.Black.copy(alpha = 0.62f),
    )

    // Filter sheet surfaces and selectable controls.
    val sheetSurface: Color = Color.White
    /**
     * chipSelectedForeground and albumTagForeground share the same ARGB literal but are separate
     * values, so changing one leaves the other as it is.
     */
    val chipSelectedBackground: Color = Color(0xFFFFF8DA)
    val chipSelectedForeground: Color = Color(0xFFAB8600)
    val chipIdleBackground: Color = Color(0xFFFAFAFA)
    /**
     * Among the chip colors, only the idle foreground comes from AppColors, so it tracks the
     * shared secondary text color.
     */
    val chipIdleForeground: Color = AppColors.textSecondary
    val filterActionBackground: Color = Color(0xFFFFDB27)
    val filterActionForeground: Color = Color(0xFF362121)
    val disabledForeground: Color = Color(0xFFC9C9C9)
    val disabledSurface: Color = Color(0xFFF0F0F0)

    // Track row: album tag and progress bar.
    val albumTagForeground: Color = Color(0xFFAB8600)
    val albumTagBackground: Color = AppColors.surfaceWarningSubtle
    /**
     * progressTrack is progressFilled at 30% alpha, so the unfilled part reads as a faded form of
     * the filled part.
     */
    val progressTrack: Color = AppColors.textPrimary.copy(alpha = 0.3f)
    val progressFilled: Color = AppColors.textPrimary
    val skeleton: Color = Color(0xFFF2F2F2)
    /** Round backing of a track row's play glyph. */
    val defaultSurface: Color = AppColors.surfaceSecondary

    val pullAreaForeground: Color = AppColors.textPrimary.copy(alpha = 0.45f)
}
