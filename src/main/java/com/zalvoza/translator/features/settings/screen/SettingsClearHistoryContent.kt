/*
 * Renders the list of history kinds that can be cleared and turns a tap into a pending choice held
 * in state the caller owns. Whoever reads pendingTarget, such as a confirmation prompt, decides
 * what happens next and resets it when done. The rows are rebuilt from the target enum, so this
 * body holds no list of its own.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.features.settings.styling.SettingsTypography
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable

/**
 * The clear-history page body: a header, then one card with a row per target in declaration
 * order. Tapping a row only asks for confirmation by setting pendingTarget; nothing is cleared here.
 */
@Composable
internal fun SettingsClearHistoryContent(
    onBack: () -> Unit,
    pendingTarget: MutableState<SettingsClearHistoryTarget?>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        AppPageHeader(title = "清空历史记录", onBack = onBack)
        // The clip comes before the background so the card colour is painted inside the 16 dp
        // rounded corners; swapping the two would paint square corners behind the clip.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(SettingsColors.cardBackground),
            verticalArrangement = Arrangement.Top,
        ) {
            // entries yields the enum constants in declaration order, so adding a constant adds a
            // row and reordering constants reorders the rows; no divider is drawn between them.
            SettingsClearHistoryTarget.entries.forEach { target ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .appPlainClickable(onClick = { pendingTarget.value = target })
                        .padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all the width left over, which pushes the chevron
                    // to the right edge.
                    Text(
                        target.title,
                        modifier = Modifier.weight(1f),
                        color = SettingsColors.textPrimary,
                        style = SettingsTypography.rowTitle.textStyle,
                    )
                    // The left-pointing chevron artwork is turned 180 degrees to serve as a
                    // right-pointing arrow; it has no description because the row title already
                    // names the action.
                    Image(
                        painter = painterResource(AppArtwork.chevronLeft),
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .graphicsLayer(rotationZ = 180f),
                        colorFilter = ColorFilter.tint(SettingsColors.chevron),
                    )
                }
            }
        }
    }
}
