/*
 * Renders the connected-device card inside a lazy list item, reading the device presentation and
 * connection states and passing copy successes to the feature.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.components.SettingsDeviceCard
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState

@Composable
internal fun LazyItemScope.SettingsDeviceItemContent(
    feature: SettingsFeature,
    presentation: State<JieliDevicePresentationState>,
    isDeviceConnected: State<Boolean>,
) {
    // Reading both values here subscribes this item to the two states, so a change to either
    // recomposes the card.
    SettingsDeviceCard(
        presentation = presentation.value,
        connected = isDeviceConnected.value,
        onCopySuccess = feature::presentCopySuccess,
        modifier = Modifier.fillMaxWidth(),
    )
}
