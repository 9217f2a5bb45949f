package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Logs at Info level in the Recognition domain. The session_id and context_scope fields both carry
 * scope.rawValue.
 */
private fun logCorrectionSessionLifecycle(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    interruptedBy: String? = null,
    stopReason: String? = null
) {
    // Optional fields are added only when non-null and come after the fixed fields.
    val extraFields = buildList {
        interruptedBy?.let { add(AppLogField.string("interrupted_by", it)) }
        stopReason?.let { add(AppLogField.string("stop_reason", it)) }
    }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = AppLogLevel.Info,
            event = "纠错会话生命周期",
            message = "纠错会话生命周期已记录",
            fields = listOf(
                AppLogField.string("session_id", context.scope.rawValue),
                AppLogField.string("context_scope", context.scope.rawValue),
                AppLogField.string("generation", context.generation.toString()),
                AppLogField.string("stage", stage),
                AppLogField.string("result", result),
                AppLogField.string("reason_code", reasonCode),
                AppLogField.string("result_category", resultCategory),
                AppLogField.string("decision", decision)
            ) + extraFields
        )
    )
}

/**
 * Lowercase wire values. The exhaustive when makes any new stage fail to compile until it is
 * mapped here.
 */
private val CorrectionFailureStage.processingDurationWireValue: String
    get() = when (this) {
        CorrectionFailureStage.Correction -> "correction"
        CorrectionFailureStage.TTS -> "tts"
    }
