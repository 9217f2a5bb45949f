/*
 * Collects the colours used across the scenario-practice UI into one object. Most entries are
 * aliases of shared AppColors tokens, so screens read feature-specific names while the values stay
 * defined centrally. A few entries are fixed Color literals or alpha-adjusted colours that are not
 * taken from AppColors directly.
 */
package com.zalvoza.translator.features.scenariopractice.components

import androidx.compose.ui.graphics.Color

import com.zalvoza.translator.shared.AppColors

object ScenarioPracticeColors {
    val primaryText = AppColors.textPrimary
    /**
     * secondaryText maps to textQuaternary and tertiaryText to textSecondary, so these names do
     * not line up with the shared token names.
     */
    val secondaryText = AppColors.textQuaternary
    val tertiaryText = AppColors.textSecondary
    val chipBackground = AppColors.surfacePrimary
    /**
     * Ordered colour stops for the card gradient; the first entry is the start colour.
     */
    val cardGradient = listOf(
        Color(0xFFFFF9D0),
        Color(0xFFFFF3AF),
    )
    val pinTabBackground = AppColors.brandPrimary
    val cardBorder = AppColors.surfacePrimary
    val cardAccent = AppColors.brandPrimary
    val statsBackground = AppColors.surfacePrimary
    val unreadDot = Color(0xFFF24757)
    val cardDecoration = Color(0xFFFFED91)
    val aiBadgeBackground = AppColors.surfaceWarningSubtle
    val aiBadgeText = AppColors.brandPrimaryEmphasis
    val detailMatchText = Color(0xFF4D9F00)
    val detailSpeakerActive = AppColors.brandPrimary
    val detailSpeakerInactive = AppColors.brandPrimaryEmphasis
    val detailActionTextEmphasis = AppColors.brandPrimaryEmphasis
    val detailActionTextDisabled = AppColors.textTertiary
    val detailActionDisabledBackground = AppColors.surfacePrimary
    val detailActionBackground = AppColors.brandPrimary
    val generationCancelBackground = AppColors.surfaceSecondary
    val detailActionMutedBackground = AppColors.surfaceWarningSubtle
    val detailActionMutedBorder = AppColors.surfaceSecondary
    val detailCardBackground = AppColors.surfacePrimary
    val detailInnerCardBackground = AppColors.surfaceBrandSubtle
    /**
     * Derived from brandPrimary at 30% alpha, so the divider follows the brand colour but draws
     * fainter.
     */
    val detailDashedDivider = AppColors.brandPrimary.copy(alpha = 0.3f)
    val finishDialogScrim = AppColors.scrim
    /**
     * Fixed black at 40% alpha, independent of any AppColors token.
     */
    val finishDialogCloseBackground = Color.Black.copy(alpha = 0.4f)
    val finishDialogCloseIcon = AppColors.textOnBrandInverse
    val followReadingPromptText = AppColors.textSecondary
    val followReadingFeedbackText = AppColors.textPrimaryElevated
}
