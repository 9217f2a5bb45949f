/*
 * Closed set of connection lifecycle states, so a when-expression over it can be exhaustive
 * without an else branch.
 */
package com.zalvoza.translator.services.asr

sealed class ASRClientConnectionState {
    data object Idle : ASRClientConnectionState()
    data object Connecting : ASRClientConnectionState()
    /**
     * The session ID is nullable, so a Connected state may carry no ID.
     */
    data class Connected(val sessionID: String?) : ASRClientConnectionState()
    data object Disconnecting : ASRClientConnectionState()
    data class Disconnected(val reason: String?) : ASRClientConnectionState()
    data class Failed(val message: String) : ASRClientConnectionState()
}
