/*
 * Names the text styles used across scenario practice screens, mostly by aliasing shared app
 * styles; only the generation selected word and the detail source define their own, both at 24 sp.
 */
package com.zalvoza.translator.features.scenariopractice.components

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.AppTextStyles

object ScenarioPracticeTypography {
    val pageSubtitle: AppTextStyle = AppTextStyles.body

    val chip: AppTextStyle = AppTextStyles.caption

    val aiBadge: AppTextStyle = AppTextStyles.caption

    val cardTitle: AppTextStyle = AppTextStyles.titleMedium

    val cardDescription: AppTextStyle = AppTextStyles.caption

    val statValue: AppTextStyle = AppTextStyles.captionMedium

    val statLabel: AppTextStyle = AppTextStyles.caption

    val detailTitle: AppTextStyle = AppTextStyles.titleLarge

    /**
     * Unlike detailSource, which gives only a size, this style also fixes a medium weight, so the
     * two share a size but not a weight.
     */
    val generationSelectedWord: AppTextStyle = AppTextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium
    )

    val detailSource: AppTextStyle = AppTextStyle(fontSize = 24.sp)

    val detailTranslation: AppTextStyle = AppTextStyles.bodyLarge

    val detailAction: AppTextStyle = AppTextStyles.bodyLargeMedium

    val detailSpeakerIcon: AppTextStyle = AppTextStyles.bodyLargeSemibold

    val followReadingFeedback: AppTextStyle = AppTextStyles.bodyLarge
}
