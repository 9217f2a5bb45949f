/*
 * Renders a settings card for a Jieli device: an image with a small status dot, then either the
 * device name, the serial number with a copy icon and the battery status, or a single
 * not-connected label. The optional device in the presentation state supplies the serial number
 * and battery data. The `connected` flag alone picks the layout and the dot colour, so a connected
 * card with no device still renders with a placeholder serial number and a zero-percent battery.
 * Tapping the copy icon writes the trimmed serial number to the clipboard, then calls
 * `onCopySuccess` so the caller can show feedback.
 */
package com.zalvoza.translator.features.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.features.settings.styling.SettingsTypography
import com.zalvoza.translator.services.jieli.device.JieliDeviceBatteryState
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.appPlainClickable

@Composable
fun SettingsDeviceCard(
    presentation: JieliDevicePresentationState,
    connected: Boolean,
    onCopySuccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val clipboardManager = LocalClipboardManager.current
    val device = presentation.device
    // Trimming before the emptiness check makes a serial of only spaces count as missing. A null
    // device or null serial also gives "", while "  AB12 " becomes "AB12" and shows as "SN: AB12".
    val sn = device?.serialNumber?.trim().orEmpty()
    val snText = if (sn.isEmpty()) "SN: --" else "SN: $sn"
    // With no device, the battery falls back to 0% and not charging, so the connected layout shows
    // "0%" instead of needing a null check.
    val batteryState = device?.batteryState ?: JieliDeviceBatteryState(
        percent = 0,
        isCharging = false,
    )

    // The clip comes before the background so the fill follows the rounded corners. `heightIn`
    // comes before `padding`, so the 104dp minimum includes the 32dp of vertical padding.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground)
            .heightIn(min = 104.dp)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(SettingsColors.deviceImageBackground, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.BottomEnd,
        ) {
            Image(
                painter = painterResource(AppArtwork.onboardingConnect),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .align(Alignment.Center),
                contentScale = ContentScale.Fit,
            )
            // This 8dp dot sits at the bottom-right corner of the 72dp image box, and only
            // `connected` decides its colour.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (connected) {
                            SettingsColors.statusConnected
                        } else {
                            SettingsColors.statusDisconnected
                        },
                    ),
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        if (connected) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        text = "奇多多口语宝",
                        color = SettingsColors.textPrimary,
                        style = SettingsTypography.deviceName.textStyle,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = snText,
                            color = SettingsColors.textSecondary,
                            style = SettingsTypography.deviceMeta.textStyle,
                        )
                        Image(
                            painter = painterResource(AppArtwork.copySn),
                            contentDescription = "复制SN",
                            modifier = Modifier
                                .size(12.dp)
                                .appPlainClickable {
                                    // Copying does nothing when the serial is empty, so
                                    // `onCopySuccess` runs only after text has been placed on the
                                    // clipboard. The clipboard write comes before the callback.
                                    if (sn.isNotEmpty()) {
                                        clipboardManager.setText(AnnotatedString(sn))
                                        onCopySuccess()
                                    }
                                },
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SettingsBatteryIndicator(batteryState)
                    Text(
                        text = batteryStatusText(batteryState),
                        color = SettingsColors.textSecondary,
                        style = SettingsTypography.deviceMeta.textStyle,
                    )
                }
            }
        } else {
            // `weight(1f)` lets the label column take the rest of the row's width, while the
            // connected column has no weight and only wraps its content.
            Column(
                verticalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = "设备未连接",
                    color = SettingsColors.textPrimary,
                    style = SettingsTypography.deviceName.textStyle,
                )
            }
        }
    }
}

/**
 * Picks a label by checking cases in order and shows the percent unclamped. Charging at 100 gives
 * "已充满 100%", charging at 40 gives "充电中 40%", and not charging at 100 gives just "100%".
 */
private fun batteryStatusText(batteryState: JieliDeviceBatteryState): String {
    return when {
        // This case must stay before the plain charging case. Otherwise every charging state would
        // match that case first and the full label could never appear.
        batteryState.isCharging && batteryState.percent >= 100 -> "已充满 ${batteryState.percent}%"
        batteryState.isCharging -> "充电中 ${batteryState.percent}%"
        else -> "${batteryState.percent}%"
    }
}
