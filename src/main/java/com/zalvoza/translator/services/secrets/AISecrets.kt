/*
 * Package-internal helpers that wrap a message in an AiSecrets-domain event and send it to the
 * shared app logger, at Info level or at Error level.
 */
package com.zalvoza.translator.services.secrets

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

internal fun logInfo(message: String) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.AiSecrets,
            level = AppLogLevel.Info,
            name = "设备密钥解锁成功",
            message = message,
        ),
    )
}

/**
 * The throwable itself is not attached to the event; only the summary fields built by
 * AppLogField.errorSummary are logged with the message.
 */
internal fun logError(message: String, error: Throwable) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.AiSecrets,
            level = AppLogLevel.Error,
            name = "设备密钥解锁失败",
            message = message,
            fields = AppLogField.errorSummary(error),
        ),
    )
}
