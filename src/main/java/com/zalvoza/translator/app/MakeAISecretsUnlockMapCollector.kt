/*
 * Replaces each RcspReady state with Unit, so downstream learns only that a ready state arrived
 * and not what it contains.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class MakeAISecretsUnlockMapCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<JieliConnectionState.RcspReady> {
    override suspend fun emit(value: JieliConnectionState.RcspReady) {
        downstream.emit(Unit)
    }
}
