package com.zalvoza.translator.shared.observability

/**
 * Destination for emitted log events.
 */
fun interface AppLogSink {
    /**
     * Called once for each event. Being a fun interface, a lambda can serve as the sink.
     */
    fun emit(event: AppLogEvent)
}
