package com.zalvoza.translator.features.expression.foundation.session

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Logs one Info event in the Audio domain. The eight leading fields are always present; each
 * optional field is added only when its argument is non-null, so a missing key means not
 * applicable.
 */
private fun logExpressionBusinessAction(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    itemId: String? = null,
    playbackTraceId: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    stopReason: String? = null,
    skippedStage: String? = null,
    blockedStage: String? = null,
    deferredReason: String? = null,
) {
    // session_id and context_scope both take scope.rawValue; generation is converted to a string
    // because every field is written with AppLogField.string.
    val fields = mutableListOf(
        AppLogField.string("session_id", context.scope.rawValue),
        AppLogField.string("context_scope", context.scope.rawValue),
        AppLogField.string("generation", context.generation.toString()),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("decision", decision),
    )
    // Optional fields follow the fixed ones, in parameter order.
    itemId?.let { fields.add(AppLogField.string("item_id", it)) }
    playbackTraceId?.let { fields.add(AppLogField.string("playback_trace_id", it)) }
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    suppressedBy?.let { fields.add(AppLogField.string("suppressed_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    skippedStage?.let { fields.add(AppLogField.string("skipped_stage", it)) }
    blockedStage?.let { fields.add(AppLogField.string("blocked_stage", it)) }
    deferredReason?.let { fields.add(AppLogField.string("deferred_reason", it)) }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Audio,
            level = AppLogLevel.Info,
            summary = "表达会话业务动作",
            result = "表达会话业务动作已记录",
            fields = fields,
        )
    )
}
