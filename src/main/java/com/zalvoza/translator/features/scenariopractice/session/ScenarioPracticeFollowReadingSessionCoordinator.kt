package com.zalvoza.translator.features.scenariopractice.session

import com.zalvoza.translator.services.asr.ASRServerError
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger
import kotlin.collections.emptyList

/**
 * 300_000 ms is five minutes.
 */
const val ScenarioPracticeFollowReadingInactivityTimeoutMillis: Long = 300_000

/**
 * Label used in log entries for each result.
 */
internal val ScenarioPracticeFollowReadingResult.logLabel: String
    get() = when (this) {
        ScenarioPracticeFollowReadingResult.Success -> "通过"
        ScenarioPracticeFollowReadingResult.Failure -> "未通过"
    }

/**
 * Null ASR error parts log as "无", so every entry carries all five fields.
 */
internal val ASRServerError.logFields: List<AppLogField>
    get() = listOf(
        AppLogField.string("错误类型", type ?: "无"),
        AppLogField.string("错误码", code ?: "无"),
        AppLogField.string("错误参数", param ?: "无"),
        AppLogField.string("ASR事件ID", eventID ?: "无"),
        AppLogField.errorDetail(message),
    )

/**
 * Sends every entry to the ScenarioPractice domain, at Info level with no fields and no throttle
 * unless given.
 */
private fun logFollowReading(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
    throttle: AppLogThrottle = AppLogThrottle.None,
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.ScenarioPractice,
            level = level,
            name = name,
            message = message,
            fields = fields,
            throttle = throttle,
        ),
    )
}
