/*
 * Builds the settings root screen: a full-size column with a page header above a lazy list that
 * holds the device status block and then the settings rows. Row taps go back to the caller through
 * onSelectedRowChange. The device presentation and connection states are handed down unread, while
 * the OTA red-dot flag is read here.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.components.SettingsListSection
import com.zalvoza.translator.features.settings.components.SettingsRowKind
import com.zalvoza.translator.services.jieli.device.JieliDevicePresentationState
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appFixedBottomPadding

@Composable
internal fun BoxScope.SettingsRootViewContent(
    onBack: () -> Unit,
    presentation: State<JieliDevicePresentationState>,
    isDeviceConnected: State<Boolean>,
    feature: SettingsFeature,
    onSelectedRowChange: (SettingsRowKind) -> Unit,
    showsOtaRedDot: State<Boolean>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The back action of the header calls onBack directly.
        AppPageHeader("设置", onBack)
        // The list side and top padding is fixed, and the bottom padding comes from
        // appFixedBottomPadding(). The two items are 12.dp apart.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = appFixedBottomPadding(),
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Device status section
            item {
                // The State holders are passed without reading .value, so their changes are read
                // inside this child.
                SettingsDeviceItemContent(
                    feature = feature,
                    presentation = presentation,
                    isDeviceConnected = isDeviceConnected,
                )
            }
            // Settings rows list
            item {
                // The OTA flag is read with .value inside this item, so a change recomposes this
                // item.
                SettingsListSection(
                    { selected -> onSelectedRowChange(selected) },
                    Modifier.fillMaxWidth(),
                    showsOtaRedDot.value,
                )
            }
        }
    }
}
