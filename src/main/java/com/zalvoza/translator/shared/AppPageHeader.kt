/*
 * Draws a full-width bar 44 dp tall. Tapping the icon calls onBack with no ripple. The title stays
 * on one line and ends in an ellipsis when it is too long.
 */
package com.zalvoza.translator.shared

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A page's top bar: a back icon at the start and the title centred across the full width.
 */
@Composable
fun AppPageHeader(
    title: String = "",
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    @DrawableRes iconResId: Int = AppArtwork.chevronLeft,
    iconSize: Dp = 24.dp,
) {
    // With contentAlignment Center, the title sits at the centre of the whole bar rather than of
    // the space beside the icon.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes before size and clickable, so the 14 dp inset lies outside the tap area,
        // which is only the icon's own square.
        Image(
            painter = painterResource(iconResId),
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 14.dp)
                .size(iconSize)
                .appPlainClickable(onClick = onBack),
        )
        // An empty title, which is the default, draws no Text at all, so only the back icon shows.
        if (title.isNotEmpty()) {
            // The side padding keeps a long title clear of the back icon.
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 56.dp),
                color = AppColors.textPrimary,
                style = AppTextStyles.pageHeaderTitle.textStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
