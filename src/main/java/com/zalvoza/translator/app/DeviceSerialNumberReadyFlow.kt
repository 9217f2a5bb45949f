/*
 * Flow of Unit ticks, one for each RcspReady state from the source. Collecting it collects the
 * source through a DeviceSerialNumberReadyCollector, so nothing runs before collect.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSerialNumberReadyFlow(
    private val source: Flow<JieliConnectionState.RcspReady>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(DeviceSerialNumberReadyCollector(collector))
    }
}
