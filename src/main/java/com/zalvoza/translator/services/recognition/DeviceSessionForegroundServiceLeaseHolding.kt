/*
 * Contract for holding the device-session foreground-service lease.
 */
package com.zalvoza.translator.services.recognition

/**
 * The keeper treats false from acquire as already held and false from release as nothing released.
 */
interface DeviceSessionForegroundServiceLeaseHolding {
    fun acquire(): Boolean
    fun release(): Boolean
}
