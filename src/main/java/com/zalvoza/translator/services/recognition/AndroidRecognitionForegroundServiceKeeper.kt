/*
 * Hands out recognition foreground-service leases by delegating to
 * RecognitionForegroundServiceRegistry. The application context and the service type are fixed at
 * construction.
 */
package com.zalvoza.translator.services.recognition

import android.content.Context

class AndroidRecognitionForegroundServiceKeeper(
    context: Context,
    private val serviceType: RecognitionForegroundServiceType,
) : RecognitionForegroundServiceKeeping {
    /**
     * The application context is held instead of the given one, so an Activity context is not
     * retained.
     */
    private val appContext = context.applicationContext

    override fun acquire(): RecognitionForegroundServiceLease =
        RecognitionForegroundServiceRegistry.acquire(appContext, serviceType)
}
