/*
 * Single-method hook the serial controller calls to request a serial.
 */
package com.zalvoza.translator.services.secrets

fun interface DeviceSerialNumberRequestSending {
    fun requestDeviceSerialNumber()
}
