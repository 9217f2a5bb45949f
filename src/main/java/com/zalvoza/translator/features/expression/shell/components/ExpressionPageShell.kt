/*
 * Full-screen placeholder views for the expression page: a centered spinner while loading, and an
 * error card with a title and message. Both put a Box over AppPageBackground, which is drawn first
 * so later children sit on top of it. In the error view, one horizontalAlignment value sets both
 * the column alignment and the message's text alignment.
 */
package com.zalvoza.translator.features.expression.shell.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.AppPageBackground

@Composable
fun ExpressionPageLoadingView(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize()) {
        AppPageBackground()
        // Alignment comes from a fresh Modifier in the Box scope, so the caller's modifier only
        // sizes the outer Box and is not applied to the spinner.
        AppLoadingSpinner(
            size = 20.dp,
            modifier = Modifier.align(Alignment.Center),
            color = ExpressionColors.textPrimary,
            strokeWidth = 2.dp,
        )
    }
}

@Composable
fun ExpressionPageConfigurationErrorView(
    message: String,
    modifier: Modifier = Modifier,
    title: String = "应用初始化失败",
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
) {
    Box(modifier = modifier.fillMaxSize()) {
        AppPageBackground()
        // The horizontal padding comes before the top padding, so the card starts 100dp below the
        // top with a 16dp inset on each side.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(top = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = horizontalAlignment,
        ) {
            // The background comes before the inner padding, so the rounded surface also covers
            // the 16dp gap around both texts.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(ExpressionColors.surfacePrimary, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = horizontalAlignment,
            ) {
                Text(
                    text = title,
                    color = ExpressionColors.textPrimary,
                    style = ExpressionTypography.errorTitle.textStyle,
                )
                // Only CenterHorizontally centers the wrapped lines; Start, End or any other
                // alignment gives TextAlign.Start, so with End the block moves right but its lines
                // stay start-aligned.
                Text(
                    text = message,
                    color = ExpressionColors.textSecondary,
                    textAlign = if (horizontalAlignment == Alignment.CenterHorizontally) TextAlign.Center else TextAlign.Start,
                    style = ExpressionTypography.errorMessage.textStyle,
                )
            }
        }
    }
}
