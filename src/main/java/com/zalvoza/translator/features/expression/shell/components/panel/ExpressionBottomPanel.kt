/*
 * Draws the bottom panel of the expression screen: a full-width surface with a pill-shaped row of
 * mode tabs above caller-supplied content, plus a separate warning banner with a close icon. The
 * public panel hands its modes, selected mode and lock flag straight to the private tab bar, which
 * reports taps through onSelectMode. Nothing here holds state, so the highlight only moves once
 * the caller passes a new selectedMode. While locked, the tab bar disables and dims every tab
 * except the selected one.
 */
package com.zalvoza.translator.features.expression.shell.components.panel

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.expression.shell.ExpressionMode
import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.shared.appFixedBottomPadding
import com.zalvoza.translator.shared.appPlainClickable

@Composable
internal fun ExpressionBottomPanel(
    modes: List<ExpressionMode>,
    selectedMode: ExpressionMode,
    isLocked: Boolean,
    onSelectMode: (ExpressionMode) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Tab bar and content are stacked with 12dp gaps; the bottom inset comes from
    // appFixedBottomPadding rather than a literal value.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ExpressionColors.surfacePrimary)
            .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = appFixedBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ExpressionBottomPanelTabBar(
            modes = modes,
            selectedMode = selectedMode,
            isLocked = isLocked,
            onSelectMode = onSelectMode,
        )
        // Content is emitted after the tab bar, so it is always laid out below the tabs.
        content()
    }
}

@Composable
private fun ExpressionBottomPanelTabBar(
    modes: List<ExpressionMode>,
    selectedMode: ExpressionMode,
    isLocked: Boolean,
    onSelectMode: (ExpressionMode) -> Unit,
) {
    // The row is 44dp tall with 4dp padding on each side, leaving 36dp inside, which matches each
    // tab's height; RoundedCornerShape(50) means 50 percent, giving fully rounded ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(ExpressionColors.tabBarBackground)
            .height(44.dp)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every tab gets weight 1f, so tabs split the width equally (three modes get a third
        // each), and an empty list leaves just the empty pill. Selection uses ==, so if no mode
        // equals selectedMode, no tab is highlighted.
        modes.forEach { mode ->
            val selected = selectedMode == mode
            // While locked, only the selected tab stays clickable
            val enabled = !isLocked || selected
            val textStyle = if (selected) {
                ExpressionTypography.bottomPanelActiveTab.textStyle
            } else {
                ExpressionTypography.bottomPanelInactiveTab.textStyle
            }
            // Clip comes before background so the brand fill follows the rounded shape; the
            // selected tab uses 8dp of horizontal padding instead of 12dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(
                        color = if (selected) ExpressionColors.brandPrimary else Color.Transparent,
                    )
                    .appPlainClickable(enabled = enabled) { onSelectMode(mode) }
                    .height(36.dp)
                    .padding(
                        horizontal = if (selected) 8.dp else 12.dp,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = mode.title,
                    color = when {
                        // Selected is checked first, so the active tab keeps its on-brand color
                        // even while locked.
                        selected -> ExpressionColors.textOnBrand
                        // Unselected tabs under a lock get text at 45 percent alpha to match their
                        // disabled click handler.
                        isLocked -> ExpressionColors.textQuaternary.copy(alpha = 0.45f)
                        else -> ExpressionColors.textQuaternary
                    },
                    style = textStyle,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
internal fun ExpressionInactivityBanner(
    message: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The banner is a fixed 36dp strip; the message takes all width left after the 24dp close
    // button and the 12dp gap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ExpressionColors.warningBannerBackground)
            .height(36.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = ExpressionColors.warningBannerText,
            style = ExpressionTypography.bottomPanelWarningMessage.textStyle,
        )
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .appPlainClickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description and is tinted with the banner text color so it
            // matches the message.
            Image(
                painter = painterResource(ExpressionArtwork.xmark),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(ExpressionColors.warningBannerText),
            )
        }
    }
}
