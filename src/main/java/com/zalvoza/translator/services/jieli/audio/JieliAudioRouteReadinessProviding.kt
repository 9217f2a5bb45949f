/*
 * Contract for a readiness source: current readiness and connection states, route-lost events, an
 * on-demand refresh that recomputes readiness, and a close that stops updates.
 */
package com.zalvoza.translator.services.jieli.audio

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface JieliAudioRouteReadinessProviding {
    val state: StateFlow<JieliAudioRouteReadinessState>
    val connectionStates: StateFlow<JieliConnectionState>
    val routeLostEvents: SharedFlow<JieliAudioRouteLostEvent>

    fun refresh()

    fun close()
}
