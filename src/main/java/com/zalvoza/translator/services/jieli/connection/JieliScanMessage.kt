/*
 * Carries one scanned device's fields; uid and pid default to 0, and charging defaults to false.
 */
package com.zalvoza.translator.services.jieli.connection

data class JieliScanMessage(
    val deviceType: Int,
    val connectWay: Int,
    val edrAddress: String?,
    val uid: Int = 0,
    val pid: Int = 0,
    val initialIsCharging: Boolean = false,
)
