/*
 * Suspending task that forwards each Jieli connection state to a DeviceLossCollector built around
 * the capture channel.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.audio.jieli.AndroidJieliCaptureChannel
import com.zalvoza.translator.services.jieli.JieliAppRuntime
import kotlinx.coroutines.CoroutineScope

internal class ConnectionStateCaptureLoop(
    private val jieliAppRuntime: JieliAppRuntime,
    private val captureChannel: AndroidJieliCaptureChannel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends for as long as the state flow keeps emitting, and each invocation builds its
        // own collector.
        jieliAppRuntime.connectionService.state.collect(DeviceLossCollector(captureChannel))
    }
}
