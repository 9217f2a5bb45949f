package com.zalvoza.translator.features.scenariopractice.viewmodels

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.services.audio.AudioPlaybackContext
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * 1.5 seconds, expressed in milliseconds.
 */
private const val defaultScenarioPracticeExerciseSwitchCooldownMillis = 1_500L

/**
 * Logs one Info-level business-decision event. The optional arguments are only added as fields
 * when they are non-null.
 */
private fun logScenarioPracticeDecision(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String,
    context: AudioPlaybackContext,
    exercise: ScenarioPracticeExercise? = null,
    roundID: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    stopReason: String? = null,
    skippedStage: String? = null,
    blockedStage: String? = null,
    deferredReason: String? = null,
) {
    // session_id and context_scope both carry scope.rawValue. exercise_id and item_id both carry
    // the exercise id. These base fields are always built, even when exercise is null.
    val fields = mutableListOf(
        AppLogField.string("session_id", context.scope.rawValue),
        AppLogField.string("context_scope", context.scope.rawValue),
        AppLogField.string("generation", context.generation.toString()),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("decision", decision),
        AppLogField.scenarioID(exercise?.scenarioID),
        AppLogField.string("exercise_id", exercise?.id),
        AppLogField.string("item_id", exercise?.id),
        AppLogField.contentLength("原文", exercise?.originalText),
    )
    // Each optional field is appended only when present, so an absent key is simply left out of
    // the event.
    roundID?.let { fields.add(AppLogField.string("round_id", it)) }
    interruptedBy?.let { fields.add(AppLogField.string("interrupted_by", it)) }
    suppressedBy?.let { fields.add(AppLogField.string("suppressed_by", it)) }
    stopReason?.let { fields.add(AppLogField.string("stop_reason", it)) }
    skippedStage?.let { fields.add(AppLogField.string("skipped_stage", it)) }
    blockedStage?.let { fields.add(AppLogField.string("blocked_stage", it)) }
    deferredReason?.let { fields.add(AppLogField.string("deferred_reason", it)) }

    // Every decision is logged at Info, whatever its result.
    AppLogger.shared.log(
        AppLogEvent(
            AppLogDomain.ScenarioPractice,
            AppLogLevel.Info,
            "情景练习业务决策",
            "情景练习业务决策已记录",
            fields
        )
    )
}
