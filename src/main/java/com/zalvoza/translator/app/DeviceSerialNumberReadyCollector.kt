/*
 * Collector that turns each RcspReady state into a Unit signal for the wrapped downstream
 * collector, so the state's contents are dropped.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSerialNumberReadyCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<JieliConnectionState.RcspReady> {
    override suspend fun emit(value: JieliConnectionState.RcspReady) {
        collector.emit(Unit)
    }
}
