/*
 * Sealed set of outcomes for a device readiness check: one ready state, four missing
 * prerequisites, and a failure that carries a message.
 */
package com.zalvoza.translator.services.jieli.device

sealed class JieliDeviceReadinessResult {
    data object Ready : JieliDeviceReadinessResult()

    data object NeedBluetoothPermission : JieliDeviceReadinessResult()

    data object NeedLocationPermission : JieliDeviceReadinessResult()

    data object NeedLocationService : JieliDeviceReadinessResult()

    data object NeedDeviceConnection : JieliDeviceReadinessResult()

    data class Failed(val message: String) : JieliDeviceReadinessResult()
}
