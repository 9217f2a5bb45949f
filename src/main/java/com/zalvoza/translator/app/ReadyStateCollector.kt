/*
 * Collector that maps each connection state to its isReady flag and forwards it, so the downstream
 * collector sees one Boolean for each state emitted.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ReadyStateCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<JieliConnectionState> {
    override suspend fun emit(value: JieliConnectionState) {
        collector.emit(value.isReady)
    }
}
