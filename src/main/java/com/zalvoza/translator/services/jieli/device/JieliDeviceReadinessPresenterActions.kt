/*
 * Callbacks that confirmDialog runs for each dialog action, all no-ops by default. The two
 * permission requests suspend, so the retry that follows waits for them.
 */
package com.zalvoza.translator.services.jieli.device

data class JieliDeviceReadinessPresenterActions(
    val requestBluetoothPermission: suspend () -> Unit = {},
    val requestLocationPermission: suspend () -> Unit = {},
    val openLocationSettings: () -> Unit = {},
    val openBluetoothSettings: () -> Unit = {},
)
