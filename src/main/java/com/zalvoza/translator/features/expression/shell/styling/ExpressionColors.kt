/*
 * Maps expression-shell color roles mostly onto shared AppColors, with a few opaque ARGB literals
 * where the feature sets its own value.
 */
package com.zalvoza.translator.features.expression.shell.styling

import androidx.compose.ui.graphics.Color
import com.zalvoza.translator.shared.AppColors

object ExpressionColors {
    val brandPrimary = AppColors.brandPrimary
    val brandPrimaryEmphasis = AppColors.brandPrimaryEmphasis
    val textOnBrand = AppColors.textOnBrand
    val textOnBrandInverse = AppColors.textOnBrandInverse
    val surfacePrimary = AppColors.surfacePrimary
    val surfaceSecondary = AppColors.surfaceSecondary
    val tabBarBackground = Color(0xFFF7F7F7)
    /**
     * Black at 2% alpha leaves only a faint shadow tint under the bottom panel.
     */
    val bottomPanelShadow = Color.Black.copy(alpha = 0.02f)
    val surfaceTag = AppColors.surfaceBrandSubtle
    val iconSecondary = AppColors.iconSecondary
    val textPrimary = AppColors.textPrimary
    val textPrimaryElevated = AppColors.textPrimaryElevated
    val textSecondary = AppColors.textSecondary
    val textTertiary = AppColors.textTertiary
    val textQuaternary = AppColors.textQuaternary
    val borderSubtle = Color(0xFFE7E7E7)
    val statusError = Color(0xFFFF9F3E)
    val statusConnected = AppColors.statusConnected
    val statusDisconnected = AppColors.statusDisconnected
    /**
     * statusWarning and warningBannerText repeat the same literal, so changing one does not change
     * the other.
     */
    val statusWarning = Color(0xFFFF7D00)
    val warningBannerBackground = AppColors.surfaceWarningSubtle
    val warningBannerText = Color(0xFFFF7D00)
    val controlForeground = Color.Black
    /**
     * Both gradient ends resolve to brandPrimary, so the control gradient draws as a flat fill
     * until one end changes.
     */
    val controlGradientStart = AppColors.brandPrimary
    val controlGradientEnd = AppColors.brandPrimary
    val notificationDot = Color(0xFFF24757)
}
