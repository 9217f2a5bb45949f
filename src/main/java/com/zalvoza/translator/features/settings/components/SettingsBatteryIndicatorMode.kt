package com.zalvoza.translator.features.settings.components

enum class SettingsBatteryIndicatorMode {
    // Bare outline, used when no battery report is available.
    Outline,
    /**
     * Only for non-charging reports; shows the percent as a colored bar.
     */
    Fill,
    Charging,
    Full
}
