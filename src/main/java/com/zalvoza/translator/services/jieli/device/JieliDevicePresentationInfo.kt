/*
 * Display-ready device details; firmware, serial and battery are optional and default to null.
 */
package com.zalvoza.translator.services.jieli.device

data class JieliDevicePresentationInfo(
    val name: String,
    val address: String,
    val firmwareVersion: String? = null,
    val serialNumber: String? = null,
    val batteryState: JieliDeviceBatteryState? = null
)
