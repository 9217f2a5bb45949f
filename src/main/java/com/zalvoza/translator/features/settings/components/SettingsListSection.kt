/*
 * Draws the settings menu as a rounded card holding one fixed-height, tappable row for every
 * SettingsRowKind value, in declaration order. Tapping a row passes that enum value to the
 * caller's onSelect, so what each entry does is decided outside this composable. The only other
 * input, showUpgradeBadge, adds a small dot to the version upgrade row.
 */
package com.zalvoza.translator.features.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Holds no state of its own. The caller's modifier comes first in the chain, so any padding passed
 * in lands outside the clipped rounded background.
 */
@Composable
fun SettingsListSection(
    onSelect: (SettingsRowKind) -> Unit,
    modifier: Modifier = Modifier,
    showUpgradeBadge: Boolean = false
) {
    // Rounded card holding one clickable row per settings entry.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rows come straight from the enum entries, so adding, removing or reordering a
        // SettingsRowKind constant changes this list. The click handler is placed before the
        // horizontal padding, so the whole 52dp row, including its 24dp side insets, responds to
        // taps.
        SettingsRowKind.entries.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .appPlainClickable(onClick = { onSelect(row) })
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all the width left after the badge and chevron, which
                // pushes them to the trailing edge.
                Text(
                    row.title,
                    modifier = Modifier.weight(1f),
                    color = SettingsColors.textPrimary,
                    style = SettingsTypography.rowTitle.textStyle
                )
                
                // Version upgrade badge dot shown before the chevron
                if (row == SettingsRowKind.VersionUpgrade && showUpgradeBadge) {
                    // Both conditions must hold, so setting showUpgradeBadge has no effect on any
                    // other row. The 16dp end padding is the gap between the dot and the chevron.
                    Box(
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(AppColors.batteryCritical)
                    )
                }
                
                // contentDescription is null, so accessibility services read only the row title.
                Image(
                    painter = painterResource(AppArtwork.chevronLeft), // Left chevron rotated 180° to point forward
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .graphicsLayer(rotationZ = 180f),
                    colorFilter = ColorFilter.tint(SettingsColors.chevron)
                )
            }
        }
    }
}
