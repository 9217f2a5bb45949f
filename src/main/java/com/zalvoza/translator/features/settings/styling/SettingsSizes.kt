package com.zalvoza.translator.features.settings.styling

import androidx.compose.ui.unit.dp

/**
 * Settings-screen sizes: hairline is the width of the dividers between rows of one card.
 */
internal object SettingsSizes {
    val hairline = 0.5.dp
}
