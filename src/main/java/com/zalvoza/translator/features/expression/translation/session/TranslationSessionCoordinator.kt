package com.zalvoza.translator.features.expression.translation.session

import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * The when has no else branch, so adding a failure stage breaks compilation until it gets a wire
 * value.
 */
private val TranslationSegmentFailureStage.processingDurationWireValue: String
    get() = when (this) {
        TranslationSegmentFailureStage.LanguageDetection -> "languageDetection"
        TranslationSegmentFailureStage.Moderation -> "moderation"
        TranslationSegmentFailureStage.MT -> "mt"
        TranslationSegmentFailureStage.TTS -> "tts"
    }

private fun logTranslationSessionLifecycle(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    interruptedBy: String? = null,
    stopReason: String? = null,
) {
    // session_id and context_scope both take the scope's raw value, and generation is logged as
    // text.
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
    // Optional fields are added only when non-null, so an absent value leaves the key out rather
    // than logging null.
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Recognition,
            level = AppLogLevel.Info,
            summary = "翻译会话生命周期",
            message = "翻译会话生命周期已记录",
            fields = fields,
        ),
    )
}
