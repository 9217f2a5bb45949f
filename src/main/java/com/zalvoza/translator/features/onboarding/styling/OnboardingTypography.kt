/*
 * Maps onboarding text roles onto shared text styles; some roles share one style, such as label
 * with button and caption with permissionAction.
 */
package com.zalvoza.translator.features.onboarding.styling

import com.zalvoza.translator.shared.AppTextStyles

object OnboardingTypography {
    val title = AppTextStyles.titleLarge
    val body = AppTextStyles.body
    val bodyLarge = AppTextStyles.bodyLarge
    val label = AppTextStyles.bodyLargeMedium
    val step = AppTextStyles.bodyMedium
    val caption = AppTextStyles.caption
    val permissionAction = AppTextStyles.caption
    val button = AppTextStyles.bodyLargeMedium
}
