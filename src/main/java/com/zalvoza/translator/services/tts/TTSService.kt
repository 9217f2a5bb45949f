package com.zalvoza.translator.services.tts

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import java.io.File
import java.util.UUID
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
     * With encodeDefaults and explicitNulls off, fields left at their defaults or set to null are
     * left out of the request body.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * Builds the default file store under the given directory and otherwise matches the primary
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

    override suspend fun synthesize(request: TTSRequest): TTSSynthesis {
        // One trace ID covers every retry and becomes the synthesis's playbackTraceID.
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
        // The start is logged before this check, so whitespace-only text is still logged but never
        // reaches the network.
        if (request.text.trim().isEmpty()) {
            throw TTSServiceError.BlankText
        }

        var lastError: TTSServiceError? = null
        // Runs maxRetryCount + 1 attempts in total, so a value of 2 gives three tries; a negative
        // value runs none and falls through to the code after the loop.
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
                // A TTSServiceError is retried only when it reports itself retryable, and the last
                // allowed attempt always rethrows.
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
            } catch (error: Throwable) {
                // Any other Throwable is wrapped as Transport and retried regardless of its type
                // until the attempts run out.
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

        // Every attempt either returns or, on the last one, throws, so this point is reached only
        // when the loop never ran and lastError is still null.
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
            httpClient.data(httpRequest)
        } catch (error: Throwable) {
            throw transportError(error, NetworkStage.SynthesisRequest)
        }
        // Any status outside 2xx becomes RequestFailed and carries the gateway trace ID.
        if (response.statusCode !in 200..299) {
            throw requestError(response.data, response.statusCode, NetworkStage.SynthesisRequest, response.autoarkTraceID)
        }
        // A 2xx response with an empty body is still treated as invalid.
        if (response.data.isEmpty()) {
            throw TTSServiceError.InvalidResponse
        }

        // 预处理失败时退回原始音频数据
        val audioData = runCatching { audioPreprocessor.process(response.data) }
            .getOrElse { response.data }
        // Store failures of any kind become Persistence errors.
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
                responseFormat = configuration.responseFormat,
            )
        } catch (error: Throwable) {
            throw TTSServiceError.Persistence(error.message ?: error.toString())
        }
        // The duration is read from the stored file, so it reflects the preprocessed audio when
        // preprocessing succeeded.
        val duration = durationProvider.durationSeconds(storedAudio.fileURL)
        val synthesis = TTSSynthesis(
            itemID = request.itemID,
            fileURL = storedAudio,
            durationSeconds = duration,
            playbackPlan = null,
            sourceDurationSeconds = null,
            playbackTraceID = playbackTraceID,
        )
        return GatewayTTSSynthesisResult(
            synthesis = synthesis,
            autoarkTraceID = response.autoarkTraceID,
        )
    }

    /**
     * The request is rebuilt on each attempt, so the speech-rate provider and the API key are read
     * again every time.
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

        return Request.Builder()
            .url(configuration.endpoint)
            .post(requestBody)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${AISecretsRuntimeAPIKey.resolve(configuration.apiKey)}")
            .build()
    }

    /**
     * Keeps only the part before the first hyphen of the normalized code, so a code such as
     * "ja-JP" becomes "ja".
     */
    private fun languageHint(targetLanguage: String): String =
        targetLanguage.normalizedLanguageCode().substringBefore('-')

    /**
     * Japanese and Korean get fixed voices; every other language uses the configured voice.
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
     * Uses the gateway's error message when the body decodes and the message is non-empty, e.g.
     * "语音合成请求失败（HTTP 500）: msg"; otherwise it reports only the body length.
     */
    private fun requestError(
        data: ByteArray,
        statusCode: Int,
        stage: NetworkStage,
        autoarkTraceID: String,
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
     * The when is exhaustive, so adding a NetworkStage requires a description here.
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
