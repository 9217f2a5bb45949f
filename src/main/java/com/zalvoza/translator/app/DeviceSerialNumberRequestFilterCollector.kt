/*
 * Passes RcspReady connection states on to the downstream collector and drops all other states.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSerialNumberRequestFilterCollector(
    private val downstream: FlowCollector<JieliConnectionState.RcspReady>,
) : FlowCollector<JieliConnectionState> {
    override suspend fun emit(value: JieliConnectionState) {
        // Other states return without emitting, so downstream never sees them.
        if (value is JieliConnectionState.RcspReady) {
            downstream.emit(value)
        }
    }
}
