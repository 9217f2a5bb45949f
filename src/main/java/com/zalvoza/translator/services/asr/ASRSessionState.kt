/*
 * Closed set of ASR session states, so a when over ASRSessionState can cover every case without an
 * else branch.
 */
package com.zalvoza.translator.services.asr

sealed class ASRSessionState {
    data object Idle : ASRSessionState() {
        override fun toString(): String = "Idle"
    }

    data object Starting : ASRSessionState() {
        override fun toString(): String = "Starting"
    }

    /**
     * A running session may have no session ID yet, so sessionID is nullable.
     */
    data class Running(val sessionID: String?) : ASRSessionState()

    data object Cleaning : ASRSessionState() {
        override fun toString(): String = "Cleaning"
    }

    data class Failed(val message: String) : ASRSessionState()
}
