/*
 * Logs one warning per instance when the analytics dependency is unavailable and tracking has
 * fallen back to no-op recording. The log sink can be injected and defaults to the shared app
 * logger. Only the first call's reason and application type are recorded; every later call returns
 * without logging.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.util.concurrent.atomic.AtomicBoolean

internal class UmengAnalyticsDependencyWarning(
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
) {
    /**
     * Set by compareAndSet, so even when two threads race, only one call gets past the guard.
     */
    private val didLog = AtomicBoolean(false)

    fun log(
        reason: String,
        applicationType: String,
    ) {
        // Flips false to true exactly once; any call that finds true returns at once.
        if (!didLog.compareAndSet(false, true)) {
            return
        }
        // The Chinese name and message say that the analytics dependency is unavailable and has
        // been downgraded to empty tracking; the caller's reason and application type go in as
        // fields.
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.App,
                level = AppLogLevel.Warning,
                name = "友盟分析依赖不可用",
                message = "友盟分析依赖不可用，已降级为空埋点",
                fields = listOf(
                    AppLogField.string("reason", reason),
                    AppLogField.string("application_type", applicationType),
                ),
            ),
        )
    }
}
