/*
 * Writes each formatted event to logcat under its domain's tag, at the priority matching its
 * level.
 */
package com.zalvoza.translator.shared.observability

import android.util.Log

class AndroidAppLogSink : AppLogSink {
    override fun emit(event: AppLogEvent) {
        val formatted = AppLogFormatter.format(event)
        // Only the Log call is guarded: an exception there is swallowed, while formatting above
        // can still throw.
        runCatching {
            when (event.level) {
                AppLogLevel.Debug -> Log.d(event.domain.tag, formatted)
                AppLogLevel.Info -> Log.i(event.domain.tag, formatted)
                AppLogLevel.Warning -> Log.w(event.domain.tag, formatted)
                AppLogLevel.Error -> Log.e(event.domain.tag, formatted)
            }
        }
    }
}
