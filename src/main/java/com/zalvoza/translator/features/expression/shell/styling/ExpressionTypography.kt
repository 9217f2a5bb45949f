/*
 * Gives each expression-shell text role a style, nearly all taken from shared AppTextStyles so the
 * feature follows app-wide type changes; several roles share one style.
 */
package com.zalvoza.translator.features.expression.shell.styling

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.shared.AppTextStyle
import com.zalvoza.translator.shared.AppTextStyles

object ExpressionTypography {
    /**
     * Active and inactive tabs are told apart only by switching between bodySemibold and body.
     */
    val bottomPanelActiveTab = AppTextStyles.bodySemibold
    val bottomPanelInactiveTab = AppTextStyles.body
    val bottomPanelWarningMessage = AppTextStyles.body
    val deleteAction = AppTextStyles.bodySemibold
    val deviceConnectionLabel = AppTextStyles.caption
    val unavailableText = AppTextStyles.body
    val errorTitle = AppTextStyles.bodyLargeSemibold
    val errorMessage = AppTextStyles.body
    val historyEmptyStateSubtitle = AppTextStyles.bodyMedium
    val controlPanelPrompt = AppTextStyles.bodyLargeMedium
    val controlPanelPreview = AppTextStyles.bodyLarge
    val controlPanelAccessory = AppTextStyles.caption
    val deviceConnectionTitle = AppTextStyles.bodyLargeMedium
    /**
     * languagePanelTitle is the only style built locally, at 18 sp Medium, so shared type changes
     * do not reach it.
     */
    val languagePanelTitle = AppTextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium)
    val languagePanelSaveButton = AppTextStyles.bodyLarge
    val languagePanelSectionTitle = AppTextStyles.bodyLarge
    val languagePanelSectionSubtitle = AppTextStyles.caption
    /**
     * Selected chips switch from body to bodyMedium, so selection shows through the style.
     */
    val languagePanelChip = AppTextStyles.body
    val languagePanelSelectedChip = AppTextStyles.bodyMedium
}
