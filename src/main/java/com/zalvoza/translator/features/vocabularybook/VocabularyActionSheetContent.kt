/*
 * Lays out the action sheet for one vocabulary entry as two tappable rows, each only forwarding to
 * its callback. What follows a tap is left to the caller. The bottom padding uses the app's shared
 * bottom-panel value so the sheet's content ends at the same inset as other bottom panels.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
 * The actions of one word: generate a scenario practice from it, or delete it.
 */
@Composable
internal fun VocabularyActionSheetContent(
    onGenerateScenarioPractice: () -> Unit,
    onRequestDeletion: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = AppMetrics.defaultBottomPanelPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows stack in this order, with generate first and delete last.
        VocabularyActionRow(AppArtwork.scenePractice, "生成情景练习", onGenerateScenarioPractice)
        VocabularyActionRow(AppArtwork.delete, "删除", onRequestDeletion)
    }
}

@Composable
private fun VocabularyActionRow(
    iconResId: Int,
    title: String,
    onClick: () -> Unit,
) {
    // The clickable comes before the vertical padding, so the 12 dp above and below the row count
    // as tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .appPlainClickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No description, since the title text next to the icon already names the action.
        Image(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Text(
            text = title,
            style = AppTextStyles.bodyLarge.textStyle,
            color = AppColors.textPrimary,
        )
    }
}
