/*
 * Contract for a connection that is opened, closed and sent text, and that reports back through
 * onEvent.
 */
package com.zalvoza.translator.services.asr

interface ASRTransport {
    var onEvent: ((ASRTransportEvent) -> Unit)?

    fun connect()

    fun disconnect()

    fun send(text: String)
}
