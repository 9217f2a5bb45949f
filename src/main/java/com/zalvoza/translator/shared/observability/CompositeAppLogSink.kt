/*
 * Forwards each event and flush to the wrapped sinks in list order, and catches each sink's
 * exception so the remaining sinks still run.
 */
package com.zalvoza.translator.shared.observability

class CompositeAppLogSink(
    private val sinks: List<AppLogSink>,
) : FlushableAppLogSink {
    override fun emit(event: AppLogEvent) {
        sinks.forEach { sink ->
            runCatching {
                sink.emit(event)
            }
        }
    }

    override fun flush() {
        val flushableSinks = sinks.filterIsInstance<FlushableAppLogSink>()
        flushableSinks.forEach { sink ->
            runCatching {
                sink.flush()
            }
        }
    }
}
