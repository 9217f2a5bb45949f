/*
 * Draws a 20dp battery icon for a device battery report that may be null.
 * SettingsBatteryIndicatorPresentation.from first reduces the state to a mode plus an optional
 * fill fraction and fill color. The mode then picks the artwork: charging, full, or the plain
 * outline. For Outline and Fill, a rounded bar sized by the fraction is placed inside the outline,
 * and the outline image is laid over it.
 */
package com.zalvoza.translator.features.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.services.jieli.device.JieliDeviceBatteryState
import com.zalvoza.translator.shared.AppArtwork

/**
 * Used for the container and every image, so each artwork variant occupies the same square and
 * stays aligned.
 */
private val BatteryIconSize = 20.dp

// Geometry of the fill bar drawn inside the battery outline.
private val FillMaxWidth = 11.dp
private val FillHeight = 6.dp
/**
 * Moves the fill area 1dp left of the container centre; the bar still starts at the area's left
 * edge.
 */
private val FillXOffset = (-1).dp
private val FillCornerRadius = 1.dp

/**
 * Displays the device battery status as battery artwork plus a colored fill level.
 */
@Composable
fun SettingsBatteryIndicator(
    state: JieliDeviceBatteryState?,
    modifier: Modifier = Modifier
) {
    val presentation = SettingsBatteryIndicatorPresentation.from(state)

    Box(
        modifier = modifier.size(BatteryIconSize),
        contentAlignment = Alignment.Center
    ) {
        // Covers all four modes, so every presentation shows exactly one battery image.
        when (presentation.mode) {
            SettingsBatteryIndicatorMode.Charging -> {
                Image(
                    painter = painterResource(AppArtwork.batteryCharging),
                    contentDescription = null,
                    modifier = Modifier.size(BatteryIconSize)
                )
            }

            SettingsBatteryIndicatorMode.Full -> {
                Image(
                    painter = painterResource(AppArtwork.batteryFull),
                    contentDescription = null,
                    modifier = Modifier.size(BatteryIconSize)
                )
            }

            // Outline and Fill share this layout. Outline arrives with a null fraction and color,
            // so it shows only the empty outline image.
            SettingsBatteryIndicatorMode.Outline,
            SettingsBatteryIndicatorMode.Fill -> {
                val fillFraction = presentation.fillFraction
                val fillColor = presentation.fillColor
                // Both values are needed to size and paint the bar. If either is null, the bar is
                // skipped entirely rather than drawn with a default.
                if (fillFraction != null && fillColor != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(x = FillXOffset, y = 0.dp)
                            .size(FillMaxWidth, FillHeight),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Width scales with the fraction and is anchored at the start, so the bar
                        // grows left to right. For example, 0.5 gives 5.5dp of the 11dp area and
                        // 1.0 fills it. The clip comes before the background so the color takes
                        // the rounded corners.
                        Spacer(
                            Modifier
                                .align(Alignment.CenterStart)
                                .size(FillMaxWidth * fillFraction, FillHeight)
                                .clip(RoundedCornerShape(FillCornerRadius))
                                .background(color = colorFor(fillColor))
                        )
                    }
                }
                // Declared after the fill box, so it is drawn on top of the bar inside the same
                // Box.
                Image(
                    painter = painterResource(AppArtwork.battery),
                    contentDescription = null,
                    modifier = Modifier.size(BatteryIconSize)
                )
            }
        }
    }
}

/**
 * Maps each severity level to its theme color from SettingsColors.
 */
private fun colorFor(fillColor: SettingsBatteryFillColor): Color =
    when (fillColor) {
        SettingsBatteryFillColor.Normal -> SettingsColors.batteryNormal
        SettingsBatteryFillColor.Low -> SettingsColors.batteryLow
        SettingsBatteryFillColor.Critical -> SettingsColors.batteryCritical
    }
