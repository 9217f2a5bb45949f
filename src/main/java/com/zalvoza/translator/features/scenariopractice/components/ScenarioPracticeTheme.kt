/*
 * Maps scenario practice colour roles onto shared app colours, so these screens restyle in one
 * place; only the unread dot uses its own literal colour.
 */
package com.zalvoza.translator.features.scenariopractice.components

import androidx.compose.ui.graphics.Color
import com.zalvoza.translator.shared.AppColors

object ScenarioPracticeTheme {
    val background: Color = AppColors.surfaceSecondary

    val cardBackground: Color = AppColors.surfacePrimary

    val accent: Color = AppColors.brandPrimary

    val accentSubtle: Color = AppColors.surfaceBrandSubtle

    val textPrimary: Color = AppColors.textPrimary

    val textSecondary: Color = AppColors.textSecondary

    val unreadDot: Color = Color(4294068055L)
}
