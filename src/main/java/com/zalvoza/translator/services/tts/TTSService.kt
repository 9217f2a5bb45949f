/*
 * Turns a TTSRequest into a stored audio file. The request text is posted as JSON to the
 * configured endpoint with a bearer key. The service then checks the status and body, runs the
 * audio through the preprocessor, stores it via the file store and measures its duration.
 * synthesize wraps that single pass in a retry loop that shares one trace ID across every attempt
 * and every log event. It retries retryable service errors and any other non-cancellation failure
 * until the retry budget runs out. The top-level log helpers all build their events from
 * ttsDiagnosticFields. The private TTSServiceError extensions map each error case to the stage,
 * reason code, blocked stage and extra fields those events carry.
 */
package com.zalvoza.translator.services.tts

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 负责按配置调用 CosyVoice 合成接口，并持久化返回的音频文件。 */
class TTSService(
    private val configuration: TTSConfiguration,
    private val fileStore: TTSAudioFileStoring,
    private val httpClient: TTSHTTPClient = OkHttpTTSHTTPClient(configuration.timeoutInterval),
    private val durationProvider: TTSAudioDurationProviding = AndroidAudioDurationProvider(),
    private val audioPreprocessor: TTSAudioProcessing = TTSAudioPreprocessor(),
    private val speechRateProvider: (suspend () -> TTSSpeechRateSetting?)? = null,
) : TTSServiceProtocol {
    /**
     * Unknown keys are ignored so gateway error bodies with extra properties still decode in
     * requestError. Properties left at their declared defaults and null properties are omitted
     * from the encoded request body rather than sent as explicit values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * Convenience constructor that builds the default TTSAudioFileStore inside the given
     * application files directory; all other collaborators get the same defaults as the primary
     * constructor.
     */
    constructor(
        configuration: TTSConfiguration,
        applicationFilesDirectory: File,
        httpClient: TTSHTTPClient = OkHttpTTSHTTPClient(configuration.timeoutInterval),
        durationProvider: TTSAudioDurationProviding = AndroidAudioDurationProvider(),
        audioPreprocessor: TTSAudioProcessing = TTSAudioPreprocessor(),
        speechRateProvider: (suspend () -> TTSSpeechRateSetting?)? = null,
    ) : this(
        configuration = configuration,
        fileStore = TTSAudioFileStore.defaultIn(applicationFilesDirectory),
        httpClient = httpClient,
        durationProvider = durationProvider,
        audioPreprocessor = audioPreprocessor,
        speechRateProvider = speechRateProvider,
    )

    /**
     * The trace ID is generated once per call, so the start, attempt, retry, success and failure
     * events of one synthesis share the same playback_trace_id. The voice is resolved once here
     * for logging, and performSynthesis resolves it again from the same target language.
     */
    override suspend fun synthesize(request: TTSRequest): TTSSynthesis {
        val traceID = UUID.randomUUID().toString()
        val requestVoice = voice(request.targetLanguage)
        logSynthesisStart(
            request,
            "默认TTS",
            traceID,
            configuration.model,
            requestVoice,
            configuration.outputFormat,
            configuration.sampleRate,
        )
        // The start event above already logs blank text as a skipped warning. The check runs
        // before the loop, so BlankText is never retried and never produces a failure event.
        // Trimming means text of only whitespace is blocked too.
        if (request.text.trim().isEmpty()) {
            throw TTSServiceError.BlankText
        }

        var lastError: TTSServiceError? = null
        // The range is inclusive, so the loop makes maxRetryCount + 1 attempts; with maxRetryCount
        // 2 the attempts are 0, 1 and 2. Attempts follow each other with no delay.
        for (attempt in 0..configuration.maxRetryCount) {
            try {
                logSynthesisAttempt(
                    request,
                    "默认TTS",
                    traceID,
                    configuration.model,
                    requestVoice,
                    configuration.outputFormat,
                    configuration.sampleRate,
                    attempt,
                )
                val result = performSynthesis(request, traceID)
                logSynthesisSuccess(
                    request,
                    result.synthesis,
                    "默认TTS",
                    traceID,
                    configuration.model,
                    requestVoice,
                    configuration.outputFormat,
                    configuration.sampleRate,
                    attempt,
                    result.autoarkTraceID,
                )
                return result.synthesis
            } catch (error: TTSServiceError) {
                lastError = error
                // A service error ends the loop early when its isRetryable flag is false, and
                // always ends it on the last attempt; in both cases a failure event is logged
                // before the error is rethrown.
                if (!error.isRetryable || attempt >= configuration.maxRetryCount) {
                    logSynthesisFailure(
                        request,
                        error,
                        "默认TTS",
                        traceID,
                        configuration.model,
                        requestVoice,
                        configuration.outputFormat,
                        configuration.sampleRate,
                        attempt,
                    )
                    throw error
                }
                // The retry event carries the number of the attempt about to start; the loop then
                // continues straight into that attempt.
                logSynthesisRetry(
                    request,
                    attempt + 1,
                    error,
                    "默认TTS",
                    traceID,
                    configuration.model,
                    requestVoice,
                    configuration.outputFormat,
                    configuration.sampleRate,
                )
            } catch (error: CancellationException) {
                // Cancellation must be rethrown before the Throwable branch below catches it;
                // otherwise a cancelled coroutine would be wrapped as a Transport error and
                // retried.
                throw error
            } catch (error: Throwable) {
                // Any other failure is wrapped as Transport using its message, or its toString
                // when the message is null. Unlike service errors, it is retried without
                // consulting isRetryable until the last attempt.
                val serviceError = TTSServiceError.Transport(error.message ?: error.toString())
                lastError = serviceError
                if (attempt >= configuration.maxRetryCount) {
                    logSynthesisFailure(
                        request,
                        serviceError,
                        "默认TTS",
                        traceID,
                        configuration.model,
                        requestVoice,
                        configuration.outputFormat,
                        configuration.sampleRate,
                        attempt,
                    )
                    throw serviceError
                }
                logSynthesisRetry(
                    request,
                    attempt + 1,
                    serviceError,
                    "默认TTS",
                    traceID,
                    configuration.model,
                    requestVoice,
                    configuration.outputFormat,
                    configuration.sampleRate,
                )
            }
        }

        // Every attempt either returns or throws on the final iteration, so this is reached only
        // when the range is empty, i.e. maxRetryCount is negative; lastError is then still null
        // and InvalidResponse is thrown.
        val finalError = lastError ?: TTSServiceError.InvalidResponse
        logSynthesisFailure(
            request,
            finalError,
            "默认TTS",
            traceID,
            configuration.model,
            requestVoice,
            configuration.outputFormat,
            configuration.sampleRate,
            configuration.maxRetryCount,
        )
        throw finalError
    }

    /**
     * A single attempt: build the request, send it, validate the response, preprocess, store and
     * measure. Each failure point throws a specific TTSServiceError, and synthesize uses those
     * errors to decide whether to retry.
     */
    private suspend fun performSynthesis(request: TTSRequest, playbackTraceID: String): GatewayTTSSynthesisResult {
        val httpRequest = makeGenerationRequest(request)
        val response = try {
            logSynthesisNetwork(
                request,
                "默认TTS",
                playbackTraceID,
                configuration.model,
                voice(request.targetLanguage),
                configuration.outputFormat,
                configuration.sampleRate,
            )
            // Client failures other than cancellation become Transport errors whose message starts
            // with the stage description.
            httpClient.data(httpRequest)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw transportError(error, NetworkStage.SynthesisRequest)
        }
        // Non-2xx statuses are turned into RequestFailed with a message that always contains "HTTP
        // " and the status. The gateway trace ID is kept so it reaches the failure log.
        if (response.statusCode !in 200..299) {
            throw requestError(response.data, response.statusCode, NetworkStage.SynthesisRequest, response.autoarkTraceID)
        }
        // A 2xx response with an empty body is treated as InvalidResponse, which maps to the
        // tts_no_audio reason code.
        if (response.data.isEmpty()) {
            throw TTSServiceError.InvalidResponse
        }

        // 预处理失败时退回原始音频数据
        val audioData = runCatching { audioPreprocessor.process(response.data) }
            .getOrElse { response.data }
        // The store log and the suggested file extension both use responseFormat, while the other
        // events in this pass report outputFormat. Any failure while logging or storing becomes a
        // Persistence error.
        val storedAudio = try {
            logSynthesisStore(
                request,
                "默认TTS",
                playbackTraceID,
                configuration.model,
                voice(request.targetLanguage),
                configuration.responseFormat,
                configuration.sampleRate,
                audioData.size,
            )
            fileStore.storeAudio(
                data = audioData,
                itemID = request.itemID,
                suggestedFileExtension = configuration.responseFormat,
            )
        } catch (error: Throwable) {
            throw TTSServiceError.Persistence(error.message ?: error.toString())
        }
        // Duration is read from the stored file, so it reflects the preprocessed bytes when
        // preprocessing succeeded.
        val duration = durationProvider.durationSeconds(storedAudio.fileURL)
        // No remote URL or character count is produced here; the success log records the missing
        // character count as 0.
        val synthesis = TTSSynthesis(
            itemID = request.itemID,
            audioFile = storedAudio,
            durationSeconds = duration,
            audioRemoteURL = null,
            characters = null,
            playbackTraceID = playbackTraceID,
        )
        return GatewayTTSSynthesisResult(
            synthesis = synthesis,
            autoarkTraceID = response.autoarkTraceID,
        )
    }

    /**
     * Called on every attempt, so the speech-rate provider is queried and the API key resolved
     * afresh each time. Speed falls back to configuration.speed when there is no provider, it
     * returns null, or its cosyVoiceSpeed is null. languageHints always holds exactly one entry
     * derived from the target language.
     */
    private suspend fun makeGenerationRequest(request: TTSRequest): Request {
        val body = TTSAPIRequest(
            model = configuration.model,
            input = request.text,
            voice = voice(request.targetLanguage),
            responseFormat = configuration.responseFormat,
            sampleRate = configuration.sampleRate,
            volume = configuration.volume,
            speed = speechRateProvider?.invoke()?.cosyVoiceSpeed ?: configuration.speed,
            pitch = configuration.pitchRate,
            languageHints = listOf(languageHint(request.targetLanguage)),
            stream = configuration.streamFormat,
        )
        val requestBody = json.encodeToString(TTSAPIRequest.serializer(), body)
            .toRequestBody(JSON_MEDIA_TYPE)

        // Content-Type is also set explicitly as a header alongside the body's media type. The
        // Authorization value comes from AISecretsRuntimeAPIKey.resolve on the configured key.
        return Request.Builder()
            .url(configuration.endpoint)
            .post(requestBody)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${AISecretsRuntimeAPIKey.resolve(configuration.apiKey)}")
            .build()
    }

    /**
     * Keeps only the part before the first hyphen of the trimmed, lowercased code; " ja-JP "
     * becomes "ja-jp" and then "ja". A code without a hyphen, such as "ko" or "zh_cn", is returned
     * whole.
     */
    private fun languageHint(targetLanguage: String): String =
        normalizedLanguageCode(targetLanguage).substringBefore('-')

    /**
     * Only the hints "ja" and "ko" switch to fixed voices; every other language, including an
     * empty code, uses the configured voice.
     */
    private fun voice(targetLanguage: String): String =
        when (languageHint(targetLanguage)) {
            "ja" -> "loongtomoka_v3"
            "ko" -> "loongkyong_v3"
            else -> configuration.voice
        }

    private fun transportError(error: Throwable, stage: NetworkStage): TTSServiceError =
        TTSServiceError.Transport("${stageDescription(stage)}失败: ${error.message ?: error}")

    /**
     * Tries to read error.message from a JSON error body. A decode failure, a missing error or
     * message, or an empty message falls back to a text that includes the body length. Both forms
     * contain "HTTP " followed by the status, so reasonCode yields tts_http_failed and
     * httpStatusCodeFromDetail can read the code. For 429 with message "busy", the result is the
     * stage description, then "失败（HTTP 429）: busy".
     */
    private fun requestError(
        data: ByteArray,
        statusCode: Int,
        stage: NetworkStage,
        autoarkTraceID: String?,
    ): TTSServiceError {
        val prefix = "${stageDescription(stage)}失败（HTTP $statusCode）"
        val message = runCatching {
            json.decodeFromString(TTSGatewayErrorResponse.serializer(), data.decodeToString())
                .error
                ?.message
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()

        return if (message != null) {
            TTSServiceError.RequestFailed("$prefix: $message", autoarkTraceID)
        } else {
            TTSServiceError.RequestFailed(
                "${stageDescription(stage)}失败（HTTP $statusCode，响应体长度 ${data.size}）",
                autoarkTraceID,
            )
        }
    }

    /**
     * The when is exhaustive over the single NetworkStage value, so a new stage must get its own
     * description here.
     */
    private fun stageDescription(stage: NetworkStage): String =
        when (stage) {
            NetworkStage.SynthesisRequest -> "语音合成请求"
        }

    private enum class NetworkStage {
        SynthesisRequest,
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}

/**
 * Trimming and lowercasing only; no other normalization is applied, so separators and region parts
 * are kept as given.
 */
internal fun normalizedLanguageCode(languageCode: String): String {
    return languageCode.trim().lowercase()
}

/**
 * Repeats the same trimmed-blank test as synthesize, so a blocked request is logged here at
 * Warning with result skipped and blocked_stage tts_request_entry. A normal request is logged at
 * Info as requested.
 */
internal fun logSynthesisStart(
    request: TTSRequest,
    provider: String,
    playbackTraceID: String,
    model: String,
    voice: String,
    outputFormat: String,
    sampleRate: Int
) {
    val blankText = request.text.trim().isEmpty()
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = if (blankText) AppLogLevel.Warning else AppLogLevel.Info,
            name = if (blankText) "语音合成请求被拦截" else "语音合成请求入口",
            message = if (blankText) "语音合成请求被拦截" else "语音合成请求入口",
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

/**
 * Logged once per loop iteration before the network call, with the zero-based attempt index.
 */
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
            name = "语音合成请求开始",
            message = "语音合成请求开始",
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

/**
 * Logged inside performSynthesis right before the HTTP call; it carries no attempt index, so the
 * trace ID is what ties it to its attempt.
 */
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
            name = "语音合成网络请求",
            message = "语音合成网络请求开始",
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

/**
 * Records the payload length at the response-parse stage, using the same shared field set as the
 * other helpers.
 */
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
            name = "语音合成响应解析",
            message = "语音合成响应解析开始",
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

/**
 * The byte count is reported twice, as payload_length and audio_byte_count, and the codec field
 * takes the format passed in.
 */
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
            name = "语音合成音频存储",
            message = "语音合成音频存储开始",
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

/**
 * Sizes come from the stored file rather than the response body. Missing duration and character
 * count are written as 0.0 and 0.
 */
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
    // The codec is the text after the last dot of the file URL, e.g. "mp3" for a name ending
    // ".mp3". When the URL has no dot, outputFormat is used instead.
    val codec = synthesis.audioFile.fileURL.substringAfterLast('.', outputFormat)
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.SpeechSynthesis,
            level = AppLogLevel.Info,
            name = "语音合成请求成功",
            message = "语音合成请求成功",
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

/**
 * The attempt field holds the zero-based index of the next attempt, and 下次尝试 adds one to it. After
 * attempt 0 fails, the event shows 1 and 2. Stage and reason code come from the error's extension
 * properties.
 */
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
            name = "语音合成准备重试",
            message = "语音合成准备重试",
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

/**
 * Logged at Error with the zero-based attempt that failed, the blocked stage from the error, and
 * the error's own detail fields appended.
 */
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
            name = "语音合成请求失败",
            message = "语音合成请求失败",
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

/**
 * Builds the shared field list for every synthesis event. Optional arguments left null are dropped
 * by listOfNotNull, and several values are written under both a Chinese key and a snake_case key.
 * The codec falls back to outputFormat. The text is passed through AppLogField.contentLength
 * rather than logged as a string field. A blank gateway trace ID is omitted.
 */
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

/**
 * For RequestFailed the stage depends on the reason code. Errors built by requestError always
 * contain "HTTP " and therefore land on tts_result rather than tts_response_parse.
 */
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

/**
 * Reason codes for RequestFailed are chosen by searching the message text, so the wording produced
 * by requestError decides the code.
 */
private val TTSServiceError.reasonCode: String
    get() = when (this) {
        TTSServiceError.BlankText -> "tts_request_blocked_empty_text"
        is TTSServiceError.Transport -> "tts_network_failed"
        is TTSServiceError.RequestFailed -> when {
            // The "HTTP " check runs first, so a message containing both "HTTP " and 解析失败 is
            // classified as tts_http_failed. A null message is treated as empty and falls through
            // to tts_business_failed.
            message.orEmpty().contains("HTTP ") -> "tts_http_failed"
            message.orEmpty().contains("解析失败") -> "tts_parse_failed"
            else -> "tts_business_failed"
        }
        TTSServiceError.InvalidResponse -> "tts_no_audio"
        is TTSServiceError.Persistence -> "tts_audio_unplayable"
    }

/**
 * Names the last point the request reached: entry for blank text, sending for network and HTTP
 * failures, receipt for an empty body, and storage for persistence failures.
 */
private val TTSServiceError.blockedStage: String
    get() = when (this) {
        TTSServiceError.BlankText -> "tts_request_entry"
        is TTSServiceError.Transport -> "request_sent"
        is TTSServiceError.RequestFailed -> "request_sent"
        TTSServiceError.InvalidResponse -> "response_received"
        is TTSServiceError.Persistence -> "audio_store"
    }

/**
 * Detail falls back to the error's toString when it has no message. The RequestFailed fields
 * include an HTTP status only when one can be read from that detail.
 */
private val TTSServiceError.logFields: List<AppLogField>
    get() {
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
            TTSServiceError.InvalidResponse -> listOf(
                AppLogField.string("错误类型", "InvalidResponse"),
                AppLogField.errorDetail(detail)
            )
        }
    }

/**
 * Classifies a detail as persistence when it contains 持久, ignoring case. Every other detail is
 * reported as the synthesis request stage.
 */
private fun networkStageFromDetail(detail: String): String =
    if (detail.contains("持久", ignoreCase = true)) "音频持久化" else "语音合成请求"

/**
 * Reads the digits immediately after the first "HTTP " in the string. "…（HTTP 503）" gives 503,
 * while a string without "HTTP " or with no digits after it gives null.
 */
private fun String.httpStatusCodeFromDetail(): Int? {
    val prefix = "HTTP "
    val start = indexOf(prefix)
    if (start < 0) return null
    return drop(start + prefix.length)
        .takeWhile { it.isDigit() }
        .toIntOrNull()
}
