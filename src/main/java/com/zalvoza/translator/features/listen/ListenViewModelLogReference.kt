/*
 * Adapts a logger to a plain (AppLogEvent) -> Unit function, and each call passes the event to the
 * logger unchanged.
 */
package com.zalvoza.translator.features.listen

import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogger

internal class ListenViewModelLogReference(
    private val logger: AppLogger,
) : (AppLogEvent) -> Unit {
    override fun invoke(event: AppLogEvent) {
        logger.log(event)
    }
}
