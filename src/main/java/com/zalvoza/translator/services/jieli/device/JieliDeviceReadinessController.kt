package com.zalvoza.translator.services.jieli.device

/**
 * This when has no else branch, so adding a result type stops compilation until it gets a
 * category.
 */
internal fun finalResultCategory(result: JieliDeviceReadinessResult): String {
    return when (result) {
        JieliDeviceReadinessResult.Ready -> "business_gate_passed"
        JieliDeviceReadinessResult.NeedBluetoothPermission,
        JieliDeviceReadinessResult.NeedLocationPermission,
        JieliDeviceReadinessResult.NeedLocationService -> "business_gate_blocked_preflight"
        JieliDeviceReadinessResult.NeedDeviceConnection,
        is JieliDeviceReadinessResult.Failed -> "business_gate_blocked_connection"
    }
}
