/*
 * Severity levels for the battery fill bar, chosen from the reported percentage.
 */
package com.zalvoza.translator.features.settings.components

enum class SettingsBatteryFillColor {
    Normal,
    Low,
    Critical
}
