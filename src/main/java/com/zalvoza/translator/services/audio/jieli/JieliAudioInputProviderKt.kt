/*
 * Builds structured diagnostic fields and sends log events for the Jieli audio input provider,
 * through private extensions on JieliAudioInputProvider. A caller first builds a field list with
 * diagnosticFields, which reads the provider's recognition trace id and current recording state,
 * and then passes that list to log. log wraps the fields in an AppLogEvent under the JieliAudio
 * domain and hands it to the shared AppLogger. logValue turns the recording state into the
 * lowercase text used for the current_state field.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogThrottle
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * The first nine fields are always written, so every event can be filtered by stage, result and
 * decision. Each optional parameter adds its field only when it is non-null, so an event carries
 * only the fields its caller passed.
 */
private fun JieliAudioInputProvider.diagnosticFields(
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    blockedStage: String? = null,
    skippedStage: String? = null,
    decision: String,
    stopReason: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    deferredReason: String? = null,
    payloadLength: Int? = null,
    sampleRate: Double? = null,
    channelCount: Int? = null,
    format: String? = null,
    codec: String? = null
): List<AppLogField> {
    return buildList {
        // When no recognition trace is bound, the fixed marker is logged instead, which keeps the
        // field present on every event.
        add(AppLogField.string("recognition_trace_id", recognitionTraceID ?: "unbound_recognition_trace"))
        add(AppLogField.string("mode", "recognition_session"))
        add(AppLogField.string("trigger", "audio_input_provider"))
        add(AppLogField.string("current_state", recordingState.value.logValue))
        add(AppLogField.string("stage", stage))
        add(AppLogField.string("result", result))
        add(AppLogField.string("reason_code", reasonCode))
        add(AppLogField.string("result_category", resultCategory))
        add(AppLogField.string("decision", decision))
        add(AppLogField.string("audio_source", "jieli_device_microphone"))
        add(AppLogField.string("device_kind", "jieli"))
        blockedStage?.let { add(AppLogField.string("blocked_stage", it)) }
        skippedStage?.let { add(AppLogField.string("skipped_stage", it)) }
        stopReason?.let { add(AppLogField.string("stop_reason", it)) }
        interruptedBy?.let { add(AppLogField.string("interrupted_by", it)) }
        suppressedBy?.let { add(AppLogField.string("suppressed_by", it)) }
        deferredReason?.let { add(AppLogField.string("deferred_reason", it)) }
        payloadLength?.let { add(AppLogField.payloadLength("payload_length", it)) }
        sampleRate?.let { add(AppLogField.double("sample_rate", it, 0)) }
        channelCount?.let { add(AppLogField.count("channel_count", it)) }
        format?.let { add(AppLogField.string("format", it)) }
        codec?.let { add(AppLogField.string("codec", it)) }
    }
}

/**
 * Defaults to Info level and no throttling, so a frequent event logs every time unless the caller
 * passes a throttle.
 */
private fun JieliAudioInputProvider.log(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField>,
    throttle: AppLogThrottle = AppLogThrottle.None
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.JieliAudio,
            level = level,
            name = name,
            message = message,
            fields = fields,
            throttle = throttle
        )
    )
}

/**
 * Every Failed state maps to "failed" whatever it carries. The when has no else branch, so adding
 * a state to AudioInputState stops this from compiling until it is mapped here.
 */
private val AudioInputState.logValue: String
    get() = when (this) {
        AudioInputState.Idle -> "idle"
        AudioInputState.Starting -> "starting"
        AudioInputState.Running -> "running"
        AudioInputState.Cleaning -> "cleaning"
        is AudioInputState.Failed -> "failed"
    }
