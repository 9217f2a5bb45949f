package com.zalvoza.translator.services.tts

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Kotlin's lowercase() is locale-independent, so "  EN-US " becomes "en-us" on every device
 * locale.
 */
internal fun normalizedLanguageCode(languageCode: String): String {
    return languageCode.trim().lowercase()
}

internal fun logSynthesisStart(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int
) {
    // Whitespace-only text counts as blank. This only picks the Warning level and the skipped
    // labels; it does not stop the request itself.
    val blankText = request.text.trim().isEmpty()
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = if (blankText) AppLogLevel.Warning else AppLogLevel.Info,
            message = if (blankText) "语音合成请求被拦截" else "语音合成请求入口",
            renderedMessage = if (blankText) "语音合成请求被拦截" else "语音合成请求入口",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                stage = "tts_request_entry",
                result = if (blankText) "skipped" else "requested",
                reasonCode = if (blankText) "tts_request_blocked_empty_text" else "tts_requested",
                resultCategory = if (blankText) "skipped" else "start",
                decision = if (blankText) "block_before_request" else "send_request",
                blockedStage = if (blankText) "tts_request_entry" else null
            )
        )
    )
}

internal fun logSynthesisAttempt(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    attempt: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            message = "语音合成请求开始",
            renderedMessage = "语音合成请求开始",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                attempt = attempt,
                stage = "tts_request_start",
                result = "requested",
                reasonCode = "tts_requested",
                resultCategory = "start",
                decision = "network_request"
            )
        )
    )
}

internal fun logSynthesisNetwork(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            message = "语音合成网络请求",
            renderedMessage = "语音合成网络请求开始",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                stage = "tts_network_request",
                result = "requested",
                reasonCode = "tts_requested",
                resultCategory = "network"
            )
        )
    )
}

internal fun logSynthesisParse(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    payloadLength: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            message = "语音合成响应解析",
            renderedMessage = "语音合成响应解析开始",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                stage = "tts_response_parse",
                result = "requested",
                reasonCode = "tts_requested",
                resultCategory = "parse",
                payloadLength = payloadLength
            )
        )
    )
}

internal fun logSynthesisStore(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    audioBytes: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            message = "语音合成音频存储",
            renderedMessage = "语音合成音频存储开始",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                stage = "tts_audio_store",
                result = "requested",
                reasonCode = "tts_requested",
                resultCategory = "persistence",
                payloadLength = audioBytes,
                audioBytes = audioBytes,
                codec = outputFormat
            )
        )
    )
}

internal fun logSynthesisSuccess(
    request: TTSRequest,
    synthesis: TTSSynthesis,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    attempt: Int,
    autoarkTraceID: String? = null
) {
    // Takes the file extension as the codec: "…/clip.mp3" logs "mp3". With no '.' in the URL it
    // falls back to the requested outputFormat.
    val codec = synthesis.audioFile.fileURL.substringAfterLast('.', outputFormat)
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            message = "语音合成请求成功",
            renderedMessage = "语音合成请求成功",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                stage = "tts_result",
                result = "passed",
                reasonCode = "tts_audio_ready",
                resultCategory = "success",
                payloadLength = synthesis.audioFile.fileSizeBytes.toInt(),
                audioBytes = synthesis.audioFile.fileSizeBytes.toInt(),
                codec = codec,
                attempt = attempt,
                autoarkTraceID = autoarkTraceID
            ) + listOf(
                AppLogField.long("音频字节数", synthesis.audioFile.fileSizeBytes),
                AppLogField.double("音频时长秒", synthesis.durationSeconds ?: 0.0),
                AppLogField.int("合成字符数", synthesis.characters ?: 0)
            )
        )
    )
}

internal fun logSynthesisRetry(
    request: TTSRequest,
    nextAttempt: Int,
    error: TTSServiceError,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Warning,
            message = "语音合成准备重试",
            renderedMessage = "语音合成准备重试",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                attempt = nextAttempt,
                stage = error.diagnosticStage,
                result = "deferred",
                reasonCode = error.reasonCode,
                resultCategory = "retry",
                deferredReason = "retry_after_failure"
            ) + listOf(AppLogField.int("下次尝试", nextAttempt + 1)) + error.logFields
        )
    )
}

internal fun logSynthesisFailure(
    request: TTSRequest,
    error: TTSServiceError,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    attempt: Int
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Error,
            message = "语音合成请求失败",
            renderedMessage = "语音合成请求失败",
            fields = ttsDiagnosticFields(
                request = request,
                playbackTraceID = playbackTraceID,
                provider = provider,
                model = model,
                voice = voice,
                outputFormat = outputFormat,
                sampleRate = sampleRate,
                attempt = attempt,
                stage = error.diagnosticStage,
                result = "failed",
                reasonCode = error.reasonCode,
                resultCategory = "failed",
                blockedStage = error.blockedStage
            ) + error.logFields
        )
    )
}

private fun ttsDiagnosticFields(
    request: TTSRequest,
    playbackTraceID: String,
    provider: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int,
    attempt: Int? = null,
    stage: String,
    result: String,
    reasonCode: String,
    resultCategory: String,
    decision: String? = null,
    blockedStage: String? = null,
    skippedStage: String? = null,
    interruptedBy: String? = null,
    suppressedBy: String? = null,
    deferredReason: String? = null,
    payloadLength: Int? = null,
    audioBytes: Int? = null,
    codec: String? = null,
    autoarkTraceID: String? = null
): List<AppLogField> {
    // listOfNotNull drops each optional field left null. Several values are written under both a
    // Chinese and an English key, which log consumers may read either way.
    return listOfNotNull(
        AppLogField.string("playback_trace_id", playbackTraceID),
        AppLogField.string("stage", stage),
        AppLogField.string("result", result),
        AppLogField.string("reason_code", reasonCode),
        AppLogField.string("result_category", resultCategory),
        AppLogField.string("条目ID", request.itemID),
        AppLogField.string("item_id", request.itemID),
        AppLogField.string("合成服务", provider),
        AppLogField.string("audio_source", provider),
        AppLogField.string("模型", model),
        AppLogField.string("目标语言", request.targetLanguage),
        AppLogField.string("language", request.targetLanguage),
        AppLogField.string("发音人", voice),
        AppLogField.string("音频格式", outputFormat),
        AppLogField.string("codec", codec ?: outputFormat),
        AppLogField.int("采样率", sampleRate),
        AppLogField.contentLength(key = "tts_text", value = request.text),
        attempt?.let { AppLogField.int("重试序号", it) },
        decision?.let { AppLogField.string("decision", it) },
        blockedStage?.let { AppLogField.string("blocked_stage", it) },
        skippedStage?.let { AppLogField.string("skipped_stage", it) },
        interruptedBy?.let { AppLogField.string("interrupted_by", it) },
        suppressedBy?.let { AppLogField.string("suppressed_by", it) },
        deferredReason?.let { AppLogField.string("deferred_reason", it) },
        payloadLength?.let { AppLogField.payloadLength("payload_length", it) },
        audioBytes?.let { AppLogField.int("audio_byte_count", it) },
        autoarkTraceID?.takeIf { it.isNotBlank() }?.let { AppLogField.string("autoark_trace_id", it) }
    )
}

private val TTSServiceError.diagnosticStage: String
    get() = when (this) {
        TTSServiceError.BlankText -> "tts_request_entry"
        is TTSServiceError.Transport -> "tts_network_request"
        is TTSServiceError.RequestFailed -> when (reasonCode) {
            "tts_parse_failed", "tts_no_audio" -> "tts_response_parse"
            else -> "tts_result"
        }
        TTSServiceError.InvalidResponse -> "tts_response_parse"
        is TTSServiceError.Persistence -> "tts_audio_store"
    }

private val TTSServiceError.reasonCode: String
    get() = when (this) {
        TTSServiceError.BlankText -> "tts_request_blocked_empty_text"
        is TTSServiceError.Transport -> "tts_network_failed"
        is TTSServiceError.RequestFailed -> when {
            // Order matters: a message holding both "HTTP " and "解析失败" is classed as
            // tts_http_failed. These code strings also drive the RequestFailed branch of
            // diagnosticStage, so renaming them moves the logged stage.
            message.orEmpty().contains("HTTP ") -> "tts_http_failed"
            message.orEmpty().contains("解析失败") -> "tts_parse_failed"
            else -> "tts_business_failed"
        }
        TTSServiceError.InvalidResponse -> "tts_no_audio"
        is TTSServiceError.Persistence -> "tts_audio_unplayable"
    }

/**
 * Uses a separate vocabulary (request_sent, response_received, audio_store) from diagnosticStage,
 * so the two fields are not interchangeable.
 */
private val TTSServiceError.blockedStage: String
    get() = when (this) {
        TTSServiceError.BlankText -> "tts_request_entry"
        is TTSServiceError.Transport -> "request_sent"
        is TTSServiceError.RequestFailed -> "request_sent"
        TTSServiceError.InvalidResponse -> "response_received"
        is TTSServiceError.Persistence -> "audio_store"
    }

private val TTSServiceError.logFields: List<AppLogField>
    get() {
        // Falls back to toString() when there is no message, so errorDetail always gets a non-null
        // string.
        val detail = message ?: toString()
        return when (this) {
            TTSServiceError.BlankText -> listOf(
                AppLogField.string("错误类型", "空文本"),
                AppLogField.bool("可重试", isRetryable)
            )
            is TTSServiceError.RequestFailed -> listOfNotNull(
                AppLogField.string("网络阶段", networkStageFromDetail(detail)),
                detail.httpStatusCodeFromDetail()?.let { AppLogField.int("HTTP状态码", it) },
                AppLogField.errorDetail(detail),
                autoarkTraceID?.takeIf { it.isNotBlank() }?.let { AppLogField.string("autoark_trace_id", it) }
            )
            is TTSServiceError.Transport -> listOf(
                AppLogField.string("网络阶段", networkStageFromDetail(detail)),
                AppLogField.errorDetail(detail)
            )
            is TTSServiceError.Persistence -> listOf(
                AppLogField.string("网络阶段", "音频持久化"),
                AppLogField.errorDetail(detail)
            )
            // InvalidResponse and BlankText carry no network-stage field; they get an error-type
            // label instead.
            TTSServiceError.InvalidResponse -> listOf(
                AppLogField.string("错误类型", "InvalidResponse"),
                AppLogField.errorDetail(detail)
            )
        }
    }

/**
 * Any detail containing "持久" is labelled as persistence, even for RequestFailed or Transport
 * errors. Everything else counts as the request stage.
 */
private fun networkStageFromDetail(detail: String): String =
    if (detail.contains("持久", ignoreCase = true)) "音频持久化" else "语音合成请求"

/**
 * Reads the first "HTTP " and the digits right after it. "HTTP 503 Service Unavailable" gives 503.
 * "HTTP x" or an Int-overflowing run of digits gives null, so the status field is omitted.
 */
private fun String.httpStatusCodeFromDetail(): Int? {
    val prefix = "HTTP "
    val start = indexOf(prefix)
    if (start < 0) return null
    return drop(start + prefix.length)
        .takeWhile { it.isDigit() }
        .toIntOrNull()
}
