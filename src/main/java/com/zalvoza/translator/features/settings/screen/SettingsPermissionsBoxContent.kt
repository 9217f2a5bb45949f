/*
 * Builds the permissions page: a header with a back action above a rounded card holding one row
 * for Bluetooth and one for precise location. Each row is built from the current value of its
 * authorization state. Tapping a row launches a coroutine that lets the feature handle that row
 * and then re-reads both authorizations into the states, so the rows recompose with their new
 * status.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.permissions.BluetoothPermissionAuthorization
import com.zalvoza.translator.shared.permissions.LocationPermissionAuthorization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.SettingsPermissionsBoxContent(
    onBack: () -> Unit,
    bluetoothAuthorization: MutableState<BluetoothPermissionAuthorization>,
    locationAuthorization: MutableState<LocationPermissionAuthorization>,
    scope: CoroutineScope,
    feature: SettingsFeature,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        AppPageHeader(title = "权限管理", onBack = onBack)

        // Reading both states' values here rebuilds the list on each recomposition. Bluetooth
        // comes before location, and that is also the on-screen order.
        val permissionRows = listOf(
            SettingsPermissionRowPresentation.bluetooth(bluetoothAuthorization.value),
            SettingsPermissionRowPresentation.preciseLocation(locationAuthorization.value),
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(SettingsColors.cardBackground),
        ) {
            // Each row gets its own click lambda, which captures that row's presentation; that
            // presentation is what the feature receives.
            permissionRows.forEach { permissionRow ->
                SettingsPermissionRow(
                    presentation = permissionRow,
                    onClick = {
                        scope.launch {
                            // This call runs inside the launched coroutine, so the refresh below
                            // starts only after it returns. If it throws, the refresh is skipped.
                            feature.handlePermissionSelection(permissionRow)
                            // Re-read both authorizations once the permission flow has finished.
                            refreshAuthorizations(
                                feature = feature,
                                bluetoothAuthorization = bluetoothAuthorization,
                                locationAuthorization = locationAuthorization,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Re-reads both authorizations from the feature into the page's states.
 */
internal fun refreshAuthorizations(
    feature: SettingsFeature,
    bluetoothAuthorization: MutableState<BluetoothPermissionAuthorization>,
    locationAuthorization: MutableState<LocationPermissionAuthorization>,
) {
    // Both states are overwritten even when only one row was tapped, so either authorization picks
    // up any change made during the flow.
    bluetoothAuthorization.value = feature.bluetoothAuthorization()
    locationAuthorization.value = feature.locationAuthorization()
}
