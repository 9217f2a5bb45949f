/*
 * Four device prerequisites: two permissions and two system services that must be enabled.
 */
package com.zalvoza.translator.services.jieli.device

enum class JieliDeviceRequirement {
    BluetoothPermission,
    LocationPermission,
    BluetoothEnabled,
    LocationServiceEnabled,
}
