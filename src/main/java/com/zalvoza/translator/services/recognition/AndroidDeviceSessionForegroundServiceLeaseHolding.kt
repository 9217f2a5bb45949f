/*
 * Android implementation of the device-session lease that forwards acquire and release to the
 * shared foreground-service registry.
 */
package com.zalvoza.translator.services.recognition

import android.content.Context

class AndroidDeviceSessionForegroundServiceLeaseHolding(
    context: Context
) : DeviceSessionForegroundServiceLeaseHolding {
    /**
     * Only the application context is kept and handed to the registry.
     */
    private val appContext = context.applicationContext

    override fun acquire(): Boolean =
        RecognitionForegroundServiceRegistry.acquireDeviceSession(appContext)

    override fun release(): Boolean =
        RecognitionForegroundServiceRegistry.releaseDeviceSession()
}
