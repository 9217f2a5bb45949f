/*
 * Lease holder whose acquire and release do nothing and always return false.
 */
package com.zalvoza.translator.services.recognition

object NoopDeviceSessionForegroundServiceLeaseHolding : DeviceSessionForegroundServiceLeaseHolding {
    override fun acquire(): Boolean = false

    override fun release(): Boolean = false
}
