/*
 * AppLogger.flush forwards to its sink only when the sink implements this interface.
 */
package com.zalvoza.translator.shared.observability

interface FlushableAppLogSink : AppLogSink {
    fun flush()
}
