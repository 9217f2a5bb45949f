/*
 * Holds a device's name and address, with firmware, serial and battery details optional and
 * defaulting to null.
 */
package com.zalvoza.translator.services.jieli.device

data class JieliDeviceInfo(
    val name: String,
    val address: String,
    val firmwareVersion: String? = null,
    val serialNumber: String? = null,
    val batteryState: JieliDeviceBatteryState? = null,
)
