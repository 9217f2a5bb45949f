package com.zalvoza.translator.features.settings.ota

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zalvoza.translator.features.settings.styling.SettingsColors

// Background layer of the OTA upgrade screen: fills the given modifier with the settings background color.
internal val otaScreenBackground: @Composable BoxScope.(Modifier) -> Unit =
        { bgModifier: Modifier ->
            Box(modifier = bgModifier.background(color = SettingsColors.background))
        }
