/*
 * Logging helpers for LocalMicrophoneAudioInputProvider. diagnosticFields builds the field list
 * for one event: it reads the provider's trace id and current recording state, and replaces a
 * missing trace id with a fixed placeholder string. The audio source and device kind are always
 * the same constants. Each optional argument becomes a field only when non-null, since
 * listOfNotNull drops the rest; passing stage = null, for example, omits the stage field entirely.
 * log wraps a title, message and those fields into one Audio-domain event.
 */
package com.zalvoza.translator.services.audio.system

import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * The fields every local-microphone log event carries, then each optional one that is given.
 */
internal fun LocalMicrophoneAudioInputProvider.diagnosticFields(
    correlationId: String,
    decisionOutcome: String,
    reason: String,
    eventResult: String,
    stage: String? = null,
    routeDecision: String,
    nextAction: String? = null,
    recoveryDecision: String? = null,
    terminalCause: String? = null,
    fallbackReason: String? = null,
    lastStage: String? = null,
    sampleRate: Double? = null,
    channelCount: Int? = null,
    audioFormat: String? = null,
): List<AppLogField> = listOfNotNull(
    AppLogField.string("recognition_trace_id", recognitionTraceID ?: "unbound_recognition_trace"),
    AppLogField.string("correlation_id", correlationId),
    AppLogField.string("current_state", recordingState.value.logValue),
    AppLogField.string("decision_outcome", decisionOutcome),
    AppLogField.string("reason_code", reason),
    AppLogField.string("result", eventResult),
    AppLogField.string("route_decision", routeDecision),
    AppLogField.string("audio_source", "local_microphone"),
    AppLogField.string("device_kind", "phone"),
    stage?.let { AppLogField.string("stage", it) },
    nextAction?.let { AppLogField.string("next_action", it) },
    recoveryDecision?.let { AppLogField.string("recovery_decision", it) },
    terminalCause?.let { AppLogField.string("terminal_cause", it) },
    fallbackReason?.let { AppLogField.string("fallback_reason", it) },
    lastStage?.let { AppLogField.string("last_stage", it) },
    sampleRate?.let { AppLogField.double("sample_rate", it, 0) },
    channelCount?.let { AppLogField.count("channel_count", it) },
    audioFormat?.let { AppLogField.string("format", it) },
)

/**
 * Level defaults to Info and throttling to None, so each call logs unless the caller passes a
 * throttle.
 */
internal fun LocalMicrophoneAudioInputProvider.log(
    level: AppLogLevel = AppLogLevel.Info,
    title: String,
    message: String,
    fields: List<AppLogField>,
    throttle: AppLogThrottle = AppLogThrottle.None,
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Audio,
            level = level,
            name = title,
            message = message,
            fields = fields,
            throttle = throttle,
        ),
    )
}

/**
 * Maps each recording state to the fixed text used in the current_state field.
 */
private val AudioInputState.logValue: String
    get() = when (this) {
        AudioInputState.Idle -> "idle"
        AudioInputState.Starting -> "starting"
        AudioInputState.Running -> "running"
        // Failed is matched with is, so every Failed value logs as "failed" whatever it carries.
        AudioInputState.Cleaning -> "cleaning"
        is AudioInputState.Failed -> "failed"
    }
