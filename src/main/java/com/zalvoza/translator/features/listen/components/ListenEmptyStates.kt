/*
 * Composables for the listen feature's message states: a centering container, an empty-result view
 * and a load-failure view with a retry button. Both views go through the private MessageBox, which
 * stacks an illustration, a centered message and an optional extra slot. The failure view fills
 * that slot with ReloadButton, which hands taps to onRetry. The container only fills, pads and
 * centers what it wraps, so a caller puts a state inside it to center that state above the bottom
 * padding.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppTextStyles

/**
 * The bottom padding moves the centering area up. With 80.dp, for example, the content is centered
 * in the space above the bottom 80dp rather than in the full height.
 */
@Composable
fun ListenMessageStateContainer(
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(bottom = bottomPadding),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun ListenEmptyState(modifier: Modifier = Modifier) {
    MessageBox(
        message = ListenNoResultMessage,
        modifier = modifier,
    )
}

/**
 * The message defaults to ListenLoadFailedMessage, and callers may pass other text. The retry
 * action is always shown below it.
 */
@Composable
fun ListenLoadFailedState(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    message: String = ListenLoadFailedMessage,
) {
    MessageBox(
        message = message,
        modifier = modifier,
    ) {
        ReloadButton(onRetry = onRetry)
    }
}

@Composable
private fun ReloadButton(onRetry: () -> Unit) {
    // The clip comes before the background so the fill takes the rounded shape. At 40dp high,
    // RoundedCornerShape(50) gives 50 percent corners, a 20dp radius, which makes a pill. widthIn
    // sets only a 132dp minimum, so a longer label can widen the button.
    Box(
        modifier = Modifier
            .padding(top = ListenMetrics.emptyStateActionGap)
            .widthIn(min = 132.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(50))
            .background(AppColors.brandPrimary)
            .appPlainClickable(onClick = onRetry),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = ListenReloadTitle,
            style = AppTextStyles.bodyLargeSemibold.textStyle,
            color = AppColors.textOnBrand,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun MessageBox(
    message: String,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
) {
    // Items are centered across the full width and stacked from the top in the order illustration,
    // message, extra slot.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the image as decorative for accessibility services.
        Image(
            painter = painterResource(ListenArtwork.emptyStateIllustration),
            contentDescription = null,
            modifier = Modifier.size(ListenMetrics.emptyStateIllustrationSize),
        )
        // The 24dp side insets keep wrapped, centered text away from the edges.
        Text(
            text = message,
            modifier = Modifier.padding(
                start = 24.dp,
                top = ListenMetrics.emptyStateMessageGap,
                end = 24.dp,
            ),
            style = AppTextStyles.bodyLarge.textStyle,
            color = AppColors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // When content is null nothing is added. ListenEmptyState relies on this.
        content?.invoke()
    }
}

/**
 * These public constants supply the text shown by the states above.
 */
const val ListenLoadFailedMessage = "\u7f51\u7edc\u5f00\u5c0f\u5dee\u4e86\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
const val ListenNoResultMessage = "\u6ca1\u6709\u627e\u5230\u76f8\u5173\u5185\u5bb9\uff0c\u6362\u4e00\u4e2a\u8bd5\u8bd5\u5427~"
const val ListenReloadTitle = "\u91cd\u65b0\u52a0\u8f7d"
