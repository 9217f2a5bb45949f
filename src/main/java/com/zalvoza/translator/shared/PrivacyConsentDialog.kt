/*
 * Shows a full-screen consent overlay with a rounded card that asks the user to accept the user
 * agreement and privacy policy. It holds no state and only passes four caller-supplied callbacks
 * along. The two link callbacks go through PrivacyConsentMessage to tappable link texts, and the
 * accept and reject callbacks go to the two pill buttons. Whether the dialog shows, and what
 * accepting or rejecting does, is up to the caller. The private helpers keep the body text, link
 * text and button styles consistent.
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

@Composable
fun PrivacyConsentDialog(
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onAcceptPrivacyConsent: () -> Unit,
    onRejectPrivacyConsent: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is applied before the padding, so the scrim covers the whole screen while the
    // card keeps at least 32dp from each side edge.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.scrim)
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is at most 311dp wide and shrinks to the space left inside the side padding on
        // narrow screens. Clip comes before background so the surface colour follows the rounded
        // corners; swapping them would paint square corners.
        Column(
            modifier = Modifier
                .widthIn(max = 311.dp)
                .clip(RoundedCornerShape(AppMetrics.dialogCornerRadius))
                .background(AppColors.surfacePrimary),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // The two padding calls add up to 24dp on the sides and top but none at the bottom,
            // because the button column's own 24dp padding already sets the gap below the message.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "用户协议及隐私政策",
                    color = AppColors.textPrimary,
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.titleMedium.textStyle,
                )
                PrivacyConsentMessage(
                    onOpenUserAgreement = onOpenUserAgreement,
                    onOpenPrivacyPolicy = onOpenPrivacyPolicy,
                )
            }
            // The 24dp padding on every side frames the buttons, and the 12dp spacing separates
            // accept from reject.
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PrivacyConsentActionButton(
                    text = "同意并继续",
                    backgroundColor = AppColors.brandPrimary,
                    contentColor = AppColors.textOnBrand,
                    onClick = onAcceptPrivacyConsent,
                )
                // The reject button uses a subtle accent fill and tertiary text so it looks weaker
                // than the brand-coloured accept button.
                PrivacyConsentActionButton(
                    text = "不同意并退出应用",
                    backgroundColor = AppColors.surfaceAccentSubtle,
                    contentColor = AppColors.textTertiary,
                    onClick = onRejectPrivacyConsent,
                )
            }
        }
    }
}

@Composable
private fun PrivacyConsentMessage(
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PrivacyConsentBodyText(text = "欢迎使用奇多多口语宝应用！")
        Row(verticalAlignment = Alignment.Top) {
            PrivacyConsentBodyText(text = "在您开始使用本应用前，请仔细阅读")
        }
        // The links and the joining characters are separate Text pieces in one Row, so each link
        // gets its own tap target while the line still reads as one sentence.
        Row(verticalAlignment = Alignment.Top) {
            PrivacyConsentLinkText(
                text = "《用户协议》",
                onClick = onOpenUserAgreement,
            )
            PrivacyConsentBodyText(text = "和")
            PrivacyConsentLinkText(
                text = "《隐私政策》",
                onClick = onOpenPrivacyPolicy,
            )
            PrivacyConsentBodyText(text = "。")
        }
        PrivacyConsentBodyText(text = "我们将依据上述协议为您提供翻译、语音识别、设备连接等服务，并在必要范围内收集和使用您的相关信息，以保障功能正常运行、提升服务体验及保护账号安全。")
        PrivacyConsentBodyText(text = "请您在点击同意前仔细阅读并充分理解相关条款。如您不同意，将无法进入并使用本应用的相关服务。")
    }
}

@Composable
private fun PrivacyConsentBodyText(text: String) {
    Text(
        text = text,
        color = AppColors.textSecondary,
        textAlign = TextAlign.Start,
        style = AppTextStyles.bodyLarge.textStyle,
    )
}

/**
 * Same style as body text except for the emphasis colour and the click modifier, so only the
 * link's own text bounds respond to taps.
 */
@Composable
private fun PrivacyConsentLinkText(
    text: String,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier.appPlainClickable(onClick = onClick),
        color = AppColors.brandPrimaryEmphasis,
        textAlign = TextAlign.Start,
        style = AppTextStyles.bodyLarge.textStyle,
    )
}

@Composable
private fun PrivacyConsentActionButton(
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, so at 40dp height the corners get a 20dp radius and
    // the button becomes a pill at any width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .height(40.dp)
            .background(backgroundColor)
            .appPlainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = contentColor,
            textAlign = TextAlign.Center,
            style = AppTextStyles.bodyLargeSemibold.textStyle,
        )
    }
}
