/*
 * What a readiness dialog's confirm button triggers, one action per missing permission or setting.
 */
package com.zalvoza.translator.services.jieli.device

enum class JieliDeviceReadinessDialogAction {
    RequestBluetoothPermission,
    RequestLocationPermission,
    OpenLocationSettings,
    OpenBluetoothSettings,
}
