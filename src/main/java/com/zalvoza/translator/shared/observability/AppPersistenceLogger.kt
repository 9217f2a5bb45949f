/*
 * Builds persistence-failure events for the shared logger and tags each one with the storage area
 * and the operation. The level defaults to Error, which bypasses all throttling in AppLogger.
 */
package com.zalvoza.translator.shared.observability

object AppPersistenceLogger {
    fun logIssue(
        area: String,
        operation: String,
        message: String,
        level: AppLogLevel = AppLogLevel.Error,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Persistence,
                level = level,
                name = "持久化失败",
                message = "持久化操作失败",
                fields = listOf(
                    AppLogField.string("存储区域", area),
                    AppLogField.string("操作", operation),
                    AppLogField.contentLength("错误消息", message),
                ),
            )
        )
    }

    fun logError(
        area: String,
        operation: String,
        error: Throwable,
        level: AppLogLevel = AppLogLevel.Error,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Persistence,
                level = level,
                name = "持久化失败",
                message = "持久化操作失败",
                fields = listOf(
                    AppLogField.string("存储区域", area),
                    AppLogField.string("操作", operation),
                ) + AppLogField.errorSummary(error),
            )
        )
    }
}
