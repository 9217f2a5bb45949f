/*
 * Narrows an upstream connection-state flow to its RcspReady states.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSerialNumberRequestFilterFlow(
    private val upstream: Flow<JieliConnectionState>,
) : Flow<JieliConnectionState.RcspReady> {
    override suspend fun collect(collector: FlowCollector<JieliConnectionState.RcspReady>) {
        // Each collect call gets its own filtering wrapper around the given collector, so no state
        // is shared between collections.
        upstream.collect(DeviceSerialNumberRequestFilterCollector(collector))
    }
}
