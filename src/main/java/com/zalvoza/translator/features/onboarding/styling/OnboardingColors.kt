/*
 * Maps onboarding color roles onto shared app colors so screens pick colors by role rather than by
 * palette entry.
 */
package com.zalvoza.translator.features.onboarding.styling

import androidx.compose.ui.graphics.Color

import com.zalvoza.translator.shared.AppColors

object OnboardingColors {
    val background = AppColors.surfaceSecondary
    val panelBackground = AppColors.surfacePrimary
    /**
     * Primary surface at 70% alpha, so the background partly shows through permission cards.
     */
    val permissionCardBackground = AppColors.surfacePrimary.copy(alpha = 0.7f)
    val permissionAuthorizeActionBackground = AppColors.brandPrimary
    val permissionAuthorizeActionText = AppColors.textPrimary
    val permissionAuthorizedActionBackground = AppColors.surfaceBrandSubtle
    val permissionAuthorizedActionText = AppColors.brandPrimaryEmphasis
    val primaryText = AppColors.textPrimary
    val secondaryText = AppColors.textSecondary
    val tertiaryText = AppColors.textQuaternary
    /**
     * Fully opaque literal outside the shared palette, so it does not follow palette changes.
     */
    val agreementBorder = Color(0xFFC8C9CC)
    val stepText = AppColors.brandPrimaryEmphasis
    val primaryActionBackground = AppColors.brandPrimary
    val primaryActionText = AppColors.textOnBrand
    val activeDot = AppColors.brandPrimary
    /**
     * Elevated text color at 10% alpha gives a faint dot for slides that are not current.
     */
    val inactiveDot = AppColors.textPrimaryElevated.copy(alpha = 0.1f)
}
