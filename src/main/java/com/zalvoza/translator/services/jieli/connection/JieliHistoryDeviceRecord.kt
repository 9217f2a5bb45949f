/*
 * Holds only the address of a known history device.
 */
package com.zalvoza.translator.services.jieli.connection

data class JieliHistoryDeviceRecord(
    val address: String
)
