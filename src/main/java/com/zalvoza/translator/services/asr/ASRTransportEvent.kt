/*
 * Events a transport reports: opened, closed with reason and code, text or binary frames, and
 * failures carrying the throwable.
 */
package com.zalvoza.translator.services.asr

sealed class ASRTransportEvent {
    data object Connected : ASRTransportEvent()
    data class Disconnected(val reason: String, val code: Int) : ASRTransportEvent()
    data class Text(val text: String) : ASRTransportEvent()
    data class Binary(val data: ByteArray) : ASRTransportEvent() {
        /**
         * Compares array contents rather than references, so events with equal payloads are equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is Binary && data.contentEquals(other.data)
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }
    }
    data class Error(val error: Throwable) : ASRTransportEvent()
}
