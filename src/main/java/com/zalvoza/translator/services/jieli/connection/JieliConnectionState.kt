/*
 * Models the connection lifecycle as a closed set of states running from Disconnected through
 * Scanning, Connecting and Connected to RcspReady. Failed carries a reason, a message and an
 * optional code.
 */
package com.zalvoza.translator.services.jieli.connection

sealed class JieliConnectionState {
    data object Disconnected : JieliConnectionState() {
        override fun toString(): String = "Disconnected"
    }

    data object Scanning : JieliConnectionState() {
        override fun toString(): String = "Scanning"
    }

    data class Connecting(val device: JieliDiscoveredDevice) : JieliConnectionState()
    data class Connected(val device: JieliDiscoveredDevice) : JieliConnectionState()
    data class RcspReady(val session: JieliDeviceSession) : JieliConnectionState()
    data class Failed(
        val reason: JieliConnectionFailureReason,
        val message: String,
        val code: Int? = null
    ) : JieliConnectionState()

    /**
     * Only RcspReady counts as ready; Connected alone does not.
     */
    val isReady: Boolean
        get() = this is RcspReady
}
