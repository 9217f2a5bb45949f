/*
 * Holds one stored composable lambda that paints the clear-history page background as a Box filled
 * with SettingsColors.background.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.settings.styling.SettingsColors

internal object ComposableSingletonsSettingsClearHistoryScreen {
    /**
     * The lambda is kept in an object, so every caller shares this same instance. The caller's
     * modifier sets the area it fills.
     */
    internal val settingsClearHistoryPageBackground: @Composable BoxScope.(Modifier) -> Unit =
        { bgModifier: Modifier ->
            Box(bgModifier.background(SettingsColors.background))
        }
}
