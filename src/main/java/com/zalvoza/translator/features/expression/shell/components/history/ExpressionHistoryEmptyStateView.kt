/*
 * Shows the placeholder for an empty history: an illustration above a subtitle, centred in all
 * available space. Artwork, size, colour and text style come from the shared Expression styling
 * objects, and callers may replace the default subtitle or constrain the area through modifier.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionMetrics
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography

/**
 * This text is used whenever the caller passes no subtitle.
 */
internal const val expressionHistoryEmptyStateDefaultSubtitle: String = "Oops..\u6682\u65E0\u5185\u5BB9\u54E6\uFF5E\u5FEB\u70B9\u51FB\u5F00\u59CB\u5427"

@Composable
internal fun ExpressionHistoryEmptyStateView(
    modifier: Modifier = Modifier,
    subtitle: String = expressionHistoryEmptyStateDefaultSubtitle,
) {
    // The caller's modifier is applied before fillMaxSize, so its constraints limit the filled
    // area. Centre arrangement then places the image and text in the middle of that area.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(ExpressionArtwork.emptyStateBox),
            contentDescription = null,
            modifier = Modifier.size(ExpressionMetrics.emptyStateIllustrationSize),
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = ExpressionColors.textSecondary,
            textAlign = TextAlign.Center,
            style = ExpressionTypography.historyEmptyStateSubtitle.textStyle,
        )
    }
}
