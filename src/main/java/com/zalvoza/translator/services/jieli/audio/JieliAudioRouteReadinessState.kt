/*
 * Models audio route readiness as two cases: Ready, with both device addresses known, and
 * NotReady, which carries a reason and whichever addresses exist.
 */
package com.zalvoza.translator.services.jieli.audio

sealed class JieliAudioRouteReadinessState {
    /**
     * Nullable so NotReady can report a missing address; Ready narrows both to String.
     */
    abstract val rcspDeviceAddress: String?
    abstract val routeDeviceAddress: String?

    abstract val isReady: Boolean

    data class Ready(
        override val rcspDeviceAddress: String,
        override val routeDeviceAddress: String,
    ) : JieliAudioRouteReadinessState() {
        override val isReady: Boolean = true
    }

    data class NotReady(
        val reason: JieliAudioRouteNotReadyReason,
        override val rcspDeviceAddress: String?,
        override val routeDeviceAddress: String?,
    ) : JieliAudioRouteReadinessState() {
        override val isReady: Boolean = false
    }
}
