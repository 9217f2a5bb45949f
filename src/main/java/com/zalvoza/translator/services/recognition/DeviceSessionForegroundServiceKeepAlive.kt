/*
 * Feeds a flow of device-ready states into the keeper from the given coroutine scope, and forwards
 * app-foreground events to it directly.
 */
package com.zalvoza.translator.services.recognition

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class DeviceSessionForegroundServiceKeepAlive(
    private val scope: CoroutineScope,
    private val keeper: DeviceSessionForegroundServiceKeeper
) {
    private val observing = AtomicBoolean(false)

    fun observe(deviceReadyStates: Flow<Boolean>) {
        // Only the first call starts collecting. Any later call is ignored, even if it passes a
        // different flow.
        if (!observing.compareAndSet(false, true)) {
            return
        }

        // Collection lasts until the flow completes or the scope is cancelled. Each emitted value
        // reaches the keeper in order.
        scope.launch {
            deviceReadyStates.collect { isDeviceReady ->
                keeper.onDeviceReadyChanged(isDeviceReady)
            }
        }
    }

    fun onAppForegrounded() {
        keeper.onAppForegrounded()
    }
}
