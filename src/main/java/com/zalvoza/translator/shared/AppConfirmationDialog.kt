/*
 * Shows a modal confirmation prompt drawn inside the caller's own layout: a full-size dimmed scrim
 * holds a centred rounded card with a title, a message and a row of one or two pill buttons. Taps
 * on the scrim reach onCancel only when dismissOnScrimClick is true, and the card's own empty
 * click handler keeps taps on it from reaching the scrim. The cancel button appears only for a
 * non-null cancelTitle, while the confirm button is always shown.
 */
package com.zalvoza.translator.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Fills all the space its parent offers rather than opening a separate window, so the caller must
 * place it above the content it should cover.
 */
@Composable
fun AppConfirmationDialog(
    title: String,
    message: String,
    cancelTitle: String?,
    confirmTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    dismissOnScrimClick: Boolean = false
) {
    // Padding comes after the background and click handler, so the 32dp side margins are still
    // dimmed and still count as scrim taps; the card only keeps at least 32dp from each edge.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.scrim)
            .appPlainClickable(onClick = { if (dismissOnScrimClick) onCancel() })
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 311dp wide and narrower screens shrink it to fit. Clipping comes
        // before the background so the fill follows the rounded corners.
        Column(
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .widthIn(max = 311.dp)
                .clip(RoundedCornerShape(AppMetrics.dialogCornerRadius))
                .background(AppColors.surfacePrimary)
                // Consumes taps on the card so they don't reach the scrim
                .appPlainClickable(true, onClick = {})
        ) {
            // There is no bottom padding here because the button row's 24dp padding on all sides
            // already spaces the text from the buttons.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 24.dp)
            ) {
                Text(
                    text = title,
                    color = AppColors.textPrimary,
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.titleMedium.textStyle
                )
                Text(
                    text = message,
                    color = AppColors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.bodyLarge.textStyle
                )
            }

            // Both buttons carry weight 1f, so they split the row's width equally with a 12dp gap;
            // if only confirm is shown, it takes that share alone.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .padding(24.dp)
            ) {
                // A null cancelTitle hides only the button: onCancel can still be called from the
                // scrim when dismissOnScrimClick is true.
                if (cancelTitle != null) {
                    DialogActionButton(
                        text = cancelTitle,
                        backgroundColor = AppColors.surfaceAccentSubtle,
                        textColor = AppColors.textSecondary,
                        onClick = onCancel,
                        modifier = Modifier.weight(1f)
                    )
                }
                DialogActionButton(
                    text = confirmTitle,
                    backgroundColor = AppColors.brandPrimary,
                    textColor = AppColors.textOnBrand,
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Draws one fixed-height dialog button whose width comes entirely from the caller's modifier.
 */
@Composable
private fun DialogActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A 50 percent corner size makes the ends full semicircles; at the 40dp height that is a 20dp
    // radius.
    val shape = RoundedCornerShape(50)
    // The shape is clipped first so the fill and the click area stay inside the pill.
    Box(
        modifier = modifier
            .clip(shape)
            .height(40.dp)
            .background(backgroundColor, shape)
            .appPlainClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            style = AppTextStyles.bodyLargeSemibold.textStyle,
            textAlign = TextAlign.Center
        )
    }
}
