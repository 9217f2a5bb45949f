/*
 * Maps a flow of RcspReady states to Unit signals through the mapping collector, and repeated
 * ready states give repeated signals because nothing is deduplicated.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MakeAISecretsUnlockMapFlow(
    private val upstream: Flow<JieliConnectionState.RcspReady>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MakeAISecretsUnlockMapCollector(collector))
    }
}
