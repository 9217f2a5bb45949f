/*
 * Derives audio route readiness from the RCSP connection state and the active audio route device
 * state. It publishes the result as a StateFlow and emits a route-lost event when ready becomes
 * not ready. Recomputation runs on every route device change, through the init collector, and on
 * refresh(). Connection changes are read but not collected, so they only take effect at the next
 * recomputation. close() cancels the collector and closes the route source.
 */
package com.zalvoza.translator.services.jieli.audio

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JieliAudioRouteReadinessProvider internal constructor(
    override val connectionStates: StateFlow<JieliConnectionState>,
    private val routeSource: JieliAudioRouteDeviceProviding,
    scope: CoroutineScope,
) : JieliAudioRouteReadinessProviding {
    /**
     * The state is computed synchronously from both current values, so state is valid before the
     * collector first runs.
     */
    private val mutableState = MutableStateFlow(
        makeState(
            connectionState = connectionStates.value,
            routeState = routeSource.routeDeviceState.value,
        ),
    )
    override val state: StateFlow<JieliAudioRouteReadinessState> = mutableState.asStateFlow()

    /**
     * With no subscriber, tryEmit drops the event. With subscribers, up to 8 undelivered events
     * are buffered, and beyond that tryEmit returns false and the event is lost.
     */
    private val mutableRouteLostEvents = MutableSharedFlow<JieliAudioRouteLostEvent>(extraBufferCapacity = 8)
    override val routeLostEvents: SharedFlow<JieliAudioRouteLostEvent> = mutableRouteLostEvents.asSharedFlow()

    private val jobs = mutableListOf<Job>()

    init {
        // The collector first receives the current route value, so it republishes once at start,
        // and no event fires because the state does not change.
        jobs += scope.launch {
            routeSource.routeDeviceState.collect {
                publishCurrentState()
            }
        }
    }

    override fun refresh() {
        routeSource.refresh()
        publishCurrentState()
    }

    override fun close() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        routeSource.close()
    }

    fun publishCurrentState() {
        // The old value is captured before overwriting, because the route-lost check compares the
        // two values.
        val previousState = mutableState.value
        val nextState = makeState(
            connectionState = connectionStates.value,
            routeState = routeSource.routeDeviceState.value,
        )
        mutableState.value = nextState
        emitRouteLostIfNeeded(previousState, nextState)
    }

    private fun emitRouteLostIfNeeded(
        previousState: JieliAudioRouteReadinessState,
        nextState: JieliAudioRouteReadinessState,
    ) {
        // After a disconnect the connection is no longer RcspReady, so address is null and no
        // event is emitted. Only a route loss on a still-connected device produces one.
        if (previousState.isReady && !nextState.isReady) {
            val rcspReady = connectionStates.value as? JieliConnectionState.RcspReady
            val address = rcspReady?.session?.address
            if (address != null) {
                mutableRouteLostEvents.tryEmit(
                    JieliAudioRouteLostEvent(
                        rcspDeviceAddress = address,
                        previousRouteDeviceAddress = previousState.routeDeviceAddress,
                    ),
                )
            }
        }
    }

    /**
     * The checks run in order. A missing RCSP address gives NoRcspReadyDevice. Unsupported precise
     * readiness is treated as Ready. A missing active route gives NoActiveRoute. Otherwise the two
     * normalized addresses are compared. For example, with RCSP connected, precise readiness
     * supported and no active route, the result is NotReady(NoActiveRoute, rcsp address, null).
     */
    private fun makeState(
        connectionState: JieliConnectionState,
        routeState: JieliAudioRouteDeviceState,
    ): JieliAudioRouteReadinessState {
        val rcspReady = connectionState as? JieliConnectionState.RcspReady
        val rcspDeviceAddress = rcspReady?.session?.address
        val activeRouteAddress = routeState.activeRouteAddress

        if (rcspDeviceAddress == null) {
            return JieliAudioRouteReadinessState.NotReady(
                reason = JieliAudioRouteNotReadyReason.NoRcspReadyDevice,
                rcspDeviceAddress = null,
                routeDeviceAddress = activeRouteAddress,
            )
        }

        if (!routeState.isPreciseRouteReadinessSupported) {
            // This falls back to the RCSP address, so this branch never yields a null route
            // address.
            return JieliAudioRouteReadinessState.Ready(
                rcspDeviceAddress = rcspDeviceAddress,
                routeDeviceAddress = activeRouteAddress ?: rcspDeviceAddress,
            )
        }

        if (activeRouteAddress == null) {
            return JieliAudioRouteReadinessState.NotReady(
                reason = JieliAudioRouteNotReadyReason.NoActiveRoute,
                rcspDeviceAddress = rcspDeviceAddress,
                routeDeviceAddress = null,
            )
        }

        return if (
            normalizedBluetoothRouteAddress(rcspDeviceAddress) == normalizedBluetoothRouteAddress(activeRouteAddress)
        ) {
            JieliAudioRouteReadinessState.Ready(
                rcspDeviceAddress = rcspDeviceAddress,
                routeDeviceAddress = activeRouteAddress,
            )
        } else {
            JieliAudioRouteReadinessState.NotReady(
                reason = JieliAudioRouteNotReadyReason.RouteMismatch,
                rcspDeviceAddress = rcspDeviceAddress,
                routeDeviceAddress = activeRouteAddress,
            )
        }
    }
}
