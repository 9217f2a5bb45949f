/*
 * Draws the control strip above the list as one horizontal row: two filter tabs, a flexible
 * spacer, and an optional icon at the far end. Every value shown comes from the presentation, and
 * nothing is remembered locally. A tab tap sends its VocabularyFilter to onSortModeChange, and the
 * icon tap calls onToggleDefinitionVisibility. Which tab looks selected and which icon appears
 * follow only from the next presentation the caller supplies.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppMetrics
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

/**
 * The filter tabs (all words, favourites, each with its count) and the definition visibility
 * toggle, which shows only while the visible list has rows.
 */
@Composable
internal fun VocabularyBookControls(
    presentation: VocabularyBookPresentation,
    onSortModeChange: (VocabularyFilter) -> Unit,
    onToggleDefinitionVisibility: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title joins a fixed label and the live count, so with allCount 37 the label is
        // followed by " 37"; it is selected only when selectedFilter is ALL.
        VocabularyFilterTab(
            title = "全部 ${presentation.allCount}",
            isSelected = presentation.selectedFilter == VocabularyFilter.ALL,
            onClick = { onSortModeChange(VocabularyFilter.ALL) },
        )
        // Same pattern for favourites, using favoriteCount and FAVORITES; at most one of the two
        // tabs can match selectedFilter.
        VocabularyFilterTab(
            title = "收藏 ${presentation.favoriteCount}",
            isSelected = presentation.selectedFilter == VocabularyFilter.FAVORITES,
            onClick = { onSortModeChange(VocabularyFilter.FAVORITES) },
        )
        // The weighted spacer takes all leftover width, pushing the icon to the right edge;
        // without the icon it just fills the space.
        Spacer(modifier = Modifier.weight(1f))
        if (presentation.shouldShowDefinitionVisibilityToggle) {
            // The icon shows the action a tap will perform: while definitions are hidden it uses
            // the "show" artwork and description, otherwise the "hide" ones.
            Image(
                painter = painterResource(
                    if (presentation.isDefinitionHidden) {
                        AppArtwork.vocabularyDefinitionShow
                    } else {
                        AppArtwork.vocabularyDefinitionHide
                    },
                ),
                contentDescription = if (presentation.isDefinitionHidden) "显示释义" else "隐藏释义",
                modifier = Modifier
                    .size(24.dp)
                    .appPlainClickable(onClick = onToggleDefinitionVisibility),
            )
        }
    }
}

/**
 * Pill-shaped text tab: when selected it uses semibold text on brandPrimary, otherwise body text
 * on surfacePrimary; the text colour is the same in both states.
 */
@Composable
private fun VocabularyFilterTab(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Background and click come before padding in the chain, so both the pill colour and the touch
    // area include the 14 by 6 dp padding around the text.
    Text(
        text = title,
        style = if (isSelected) AppTextStyles.bodySemibold.textStyle else AppTextStyles.body.textStyle,
        color = AppColors.textPrimary,
        modifier = Modifier
            .background(
                color = if (isSelected) AppColors.brandPrimary else AppColors.surfacePrimary,
                shape = RoundedCornerShape(AppMetrics.pillButtonCornerRadius),
            )
            .appPlainClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
