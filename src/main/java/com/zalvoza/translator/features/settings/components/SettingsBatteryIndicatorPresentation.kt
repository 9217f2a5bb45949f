/*
 * Reduces a nullable battery report to a display mode with an optional fill fraction and color.
 * The from function checks cases in a fixed order, and the first match wins. Only the Fill result
 * carries fraction and color; every other mode leaves both null.
 */
package com.zalvoza.translator.features.settings.components

import com.zalvoza.translator.services.jieli.device.JieliDeviceBatteryState

/**
 * Converts the device battery report into the battery indicator presentation.
 *
 * Full requires both 100% and the charging flag. A non-charging 100% report
 * remains a Fill and renders the entire fill area.
 */
data class SettingsBatteryIndicatorPresentation(
    val mode: SettingsBatteryIndicatorMode,
    val fillFraction: Float? = null,
    val fillColor: SettingsBatteryFillColor? = null
) {
    companion object {
        fun from(batteryState: JieliDeviceBatteryState?): SettingsBatteryIndicatorPresentation =
            when {
                // A missing report gives a bare outline with no fill.
                batteryState == null ->
                    SettingsBatteryIndicatorPresentation(SettingsBatteryIndicatorMode.Outline)

                // Must come before the plain charging check. Otherwise a charging report at 100
                // would show Charging instead of Full.
                batteryState.isCharging && batteryState.percent >= 100 ->
                    SettingsBatteryIndicatorPresentation(SettingsBatteryIndicatorMode.Full)

                // Charging and Full carry no fill values. In the final branch the fraction uses a
                // clamped percent, so 130 gives 1.0 and -5 gives 0.0. The color, however, is
                // chosen from the raw percent.
                batteryState.isCharging ->
                    SettingsBatteryIndicatorPresentation(SettingsBatteryIndicatorMode.Charging)

                else ->
                    SettingsBatteryIndicatorPresentation(
                        mode = SettingsBatteryIndicatorMode.Fill,
                        fillFraction = batteryState.percent.coerceIn(0, 100) / 100f,
                        fillColor = fillColorFor(batteryState.percent)
                    )
            }

        /**
         * Thresholds are inclusive and checked lowest first: 10 or below, including negatives, is
         * Critical; 11 to 20 is Low; 21 and up is Normal.
         */
        private fun fillColorFor(percent: Int): SettingsBatteryFillColor =
            when {
                percent <= 10 -> SettingsBatteryFillColor.Critical
                percent <= 20 -> SettingsBatteryFillColor.Low
                else -> SettingsBatteryFillColor.Normal
            }
    }
}
