package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.settings.styling.SettingsColors

internal object ComposableSingletonsSettingsScreen {
    /**
     * Same background box as settingsPermissionsPageBackground. They are separate values, so
     * changing one leaves the other unchanged.
     */
    internal val settingsPageBackground: @Composable BoxScope.(Modifier) -> Unit =
        { bgModifier: Modifier ->
            Box(bgModifier.background(SettingsColors.background))
        }

    /**
     * Identical to settingsPageBackground, filling the given modifier with the settings background.
     */
    internal val settingsPermissionsPageBackground: @Composable BoxScope.(Modifier) -> Unit =
        { bgModifier: Modifier ->
            Box(bgModifier.background(SettingsColors.background))
        }
}
