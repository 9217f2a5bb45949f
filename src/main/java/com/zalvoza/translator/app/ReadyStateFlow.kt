/*
 * Boolean view of a connection-state flow. Collecting it collects the source and emits isReady for
 * every state, repeated values included.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadyStateFlow(
    private val source: Flow<JieliConnectionState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ReadyStateCollector(collector))
    }
}
