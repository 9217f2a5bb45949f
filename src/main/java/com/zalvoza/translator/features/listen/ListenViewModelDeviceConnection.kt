/*
 * Suspends while feeding the connection flow into the collector, and returns only when the calling
 * coroutine is cancelled.
 */
package com.zalvoza.translator.features.listen

import kotlinx.coroutines.flow.StateFlow

internal suspend fun collectDeviceConnection(
    deviceConnected: StateFlow<Boolean>,
    model: ListenViewModel,
) {
    deviceConnected.collect(ListenViewModelConnectionCollector(model))
}
