/*
 * Device battery reading: charge percentage plus whether it is charging.
 */
package com.zalvoza.translator.services.jieli.device

data class JieliDeviceBatteryState(
    val percent: Int,
    val isCharging: Boolean
)
