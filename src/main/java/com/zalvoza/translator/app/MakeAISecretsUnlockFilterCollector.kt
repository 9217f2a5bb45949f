/*
 * Lets only RcspReady connection states through to the downstream collector and discards every
 * other state without emitting.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class MakeAISecretsUnlockFilterCollector(
    private val downstream: FlowCollector<JieliConnectionState.RcspReady>,
) : FlowCollector<JieliConnectionState> {
    override suspend fun emit(value: JieliConnectionState) {
        // The suspending emit waits until downstream has finished handling the value.
        if (value is JieliConnectionState.RcspReady) {
            downstream.emit(value)
        }
    }
}
