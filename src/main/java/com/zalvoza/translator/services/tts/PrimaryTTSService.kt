/*
 * Turns a text request into a stored audio file by posting JSON to a configured speech endpoint,
 * retrying failed attempts up to the configured count. synthesize owns the retry loop and one
 * playback trace ID shared by every attempt and log call. performSynthesis runs one full attempt:
 * build the request, send it, parse one JSON body or newline-delimited chunks, join the Base64
 * audio, store it and measure its duration. Non-2xx replies become a RequestFailed error whose
 * message comes from the body when one parses.
 */
package com.zalvoza.translator.services.tts

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import java.util.Base64
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only the configuration and file store are required; the HTTP client, duration reader, request-ID
 * source and speech-rate source have defaults.
 */
class PrimaryTTSService(
    private val configuration: PrimaryTTSConfiguration,
    private val fileStore: TTSAudioFileStoring,
    private val httpClient: TTSHTTPClient = OkHttpTTSHTTPClient(configuration.timeoutInterval),
    private val durationProvider: TTSAudioDurationProviding = AndroidAudioDurationProvider(),
    private val requestIDProvider: () -> String = { UUID.randomUUID().toString() },
    private val speechRateProvider: suspend () -> TTSSpeechRateSetting = { TTSSpeechRateSetting.Default },
) : TTSServiceProtocol {
    // ignoreUnknownKeys lets extra response fields parse without failing, and the other two flags
    // keep default-valued and null fields out of the encoded request.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    override suspend fun synthesize(request: TTSRequest): TTSSynthesis {
        val playbackTraceID = UUID.randomUUID().toString()
        val speaker = configuration.defaultSpeaker
        logSynthesisStart(request, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate)
        // Whitespace-only text is rejected after the start log but before any network call, and it
        // is never retried.
        if (request.text.trim().isEmpty()) {
            throw TTSServiceError.BlankText
        }

        var lastError: TTSServiceError? = null
        // The range is inclusive, so a maxRetryCount of 2 gives attempts 0, 1 and 2, meaning three
        // requests at most.
        for (attempt in 0..configuration.maxRetryCount) {
            try {
                logSynthesisAttempt(request, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate, attempt)
                val synthesis = performSynthesis(request, playbackTraceID)
                logSynthesisSuccess(request, synthesis, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate, attempt)
                return synthesis
            } catch (error: TTSServiceError) {
                lastError = error
                // A service error stops at once when it is not retryable; otherwise it is retried
                // until the last attempt, where it is logged and rethrown.
                if (!error.isRetryable || attempt >= configuration.maxRetryCount) {
                    logSynthesisFailure(request, error, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate, attempt)
                    throw error
                }
                logSynthesisRetry(request, attempt + 1, error, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Any other failure, including a JSON parse exception from parseResponseChunks, is
                // wrapped as a transport error and retried regardless of its type.
                val transportError = TTSServiceError.Transport(error.message ?: error.toString())
                lastError = transportError
                if (attempt >= configuration.maxRetryCount) {
                    logSynthesisFailure(request, transportError, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate, attempt)
                    throw transportError
                }
                logSynthesisRetry(request, attempt + 1, transportError, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate)
            }
        }
        val finalError = lastError ?: TTSServiceError.InvalidResponse
        logSynthesisFailure(request, finalError, "PrimaryTTS", playbackTraceID, configuration.resourceID, speaker, configuration.outputFormat, configuration.sampleRate, configuration.maxRetryCount)
        throw finalError
    }

    // Runs once per attempt, so each retry rebuilds the request, and with it the request ID and
    // speech rate, from scratch.
    private suspend fun performSynthesis(request: TTSRequest, playbackTraceID: String): TTSSynthesis {
        val apiRequest = makeProviderRequest(request)
        val response = try {
            logSynthesisNetwork(request, "PrimaryTTS", playbackTraceID, configuration.resourceID, configuration.defaultSpeaker, configuration.outputFormat, configuration.sampleRate)
            httpClient.data(apiRequest)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw TTSServiceError.Transport("语音合成请求失败: ${error.message ?: error}")
        }
        if (response.statusCode !in 200..299) {
            throw requestError(response.data, response.statusCode)
        }
        logSynthesisParse(request, "PrimaryTTS", playbackTraceID, configuration.resourceID, configuration.defaultSpeaker, configuration.outputFormat, configuration.sampleRate, response.data.size)
        val chunks = parseResponseChunks(response.data)
        var audioData = ByteArray(0)
        for (chunk in chunks) {
            // A chunk without a code is accepted; a chunk with a non-success code fails the whole
            // attempt even if earlier chunks carried audio.
            chunk.code?.let { code ->
                if (!isProviderSuccessCode(code)) {
                    throw TTSServiceError.RequestFailed(chunk.message?.ifBlank { null } ?: "语音合成请求失败")
                }
            }
            // Chunks with missing or blank data, such as a final status-only chunk, are skipped
            // rather than treated as errors.
            val encodedAudio = chunk.data?.ifBlank { null } ?: continue
            val chunkData = try {
                Base64.getDecoder().decode(encodedAudio)
            } catch (_: IllegalArgumentException) {
                throw TTSServiceError.InvalidResponse
            }
            // Chunks are concatenated in arrival order, so two chunks of 3 and 5 bytes give 8
            // bytes of audio.
            audioData += chunkData
        }
        // Word usage comes from the last chunk that reports it, so if only the first of three
        // chunks reports 12 words, the result is 12.
        val usageWords = chunks.lastOrNull { it.usage?.textWords != null }?.usage?.textWords
        // Replies that parsed but held no audio at all fail as InvalidResponse.
        if (audioData.isEmpty()) {
            throw TTSServiceError.InvalidResponse
        }
        val file = try {
            logSynthesisStore(request, "PrimaryTTS", playbackTraceID, configuration.resourceID, configuration.defaultSpeaker, configuration.outputFormat, configuration.sampleRate, audioData.size)
            // Any store failure is reported as a Persistence error, which the retry loop then
            // judges by isRetryable.
            fileStore.storeAudio(audioData, request.itemID, configuration.outputFormat)
        } catch (error: Throwable) {
            throw TTSServiceError.Persistence(error.message ?: error.toString())
        }
        val duration = durationProvider.durationSeconds(file.fileURL)
        return TTSSynthesis(
            request.itemID,
            file,
            duration,
            null,
            usageWords,
            playbackTraceID,
        )
    }

    private suspend fun makeProviderRequest(request: TTSRequest): Request {
        // The speech rate is read when the request is built, so a changed setting applies from the
        // next attempt.
        val speechRate = speechRateProvider().doubaoSpeechRate
        val body = PrimaryTTSAPIRequest(
            requestParameters = PrimaryTTSAPIRequest.RequestParameters(
                text = request.text,
                speaker = configuration.defaultSpeaker,
                audioParameters = PrimaryTTSAPIRequest.AudioParameters(
                    format = configuration.outputFormat,
                    sampleRate = configuration.sampleRate,
                    loudnessRate = configuration.loudnessRate,
                    speechRate = speechRate,
                ),
                explicitLanguage = explicitLanguage(request.targetLanguage),
            ),
        )
        return Request.Builder()
            .url(configuration.endpoint)
            .post(json.encodeToString(body).toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("X-Api-Key", AISecretsRuntimeAPIKey.resolve(configuration.apiKey))
            .header("X-Api-Resource-Id", configuration.resourceID)
            .header("X-Api-Request-Id", requestIDProvider())
            .build()
    }

    private fun parseResponseChunks(data: ByteArray): List<PrimaryTTSAPIResponse> {
        // The return inside runCatching leaves the function when the whole body parses as a single
        // object; a parse failure falls through to line-by-line parsing.
        runCatching {
            return listOf(json.decodeFromString<PrimaryTTSAPIResponse>(data.decodeToString()))
        }
        // Not a single JSON object: treat the body as newline-delimited JSON chunks.
        val chunks = data.decodeToString().lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { json.decodeFromString<PrimaryTTSAPIResponse>(it) }
            .toList()
        // A body with only blank lines yields no chunks and fails as InvalidResponse.
        if (chunks.isEmpty()) {
            throw TTSServiceError.InvalidResponse
        }
        return chunks
    }

    private fun requestError(data: ByteArray, statusCode: Int): TTSServiceError {
        val fallbackMessage = "语音合成请求失败（HTTP $statusCode）"
        // Parse failures are swallowed, so an error body that is not JSON still yields a message
        // built from the status code and body length.
        val message = runCatching {
            // Uses the first non-blank message across all chunks.
            parseResponseChunks(data).firstNotNullOfOrNull { it.message?.ifBlank { null } }
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "语音合成请求失败（HTTP $statusCode，响应体长度 ${data.size}）"
        return TTSServiceError.RequestFailed(message)
    }

    // Only the listed normalized codes map to Chinese; every other code, including an empty one,
    // is sent as English.
    private fun explicitLanguage(targetLanguage: String): String = when (normalizedLanguageCode(targetLanguage)) {
        "zh-cn", "zh-hans", "zh-hant", "zh", "cmn" -> "zh-cn"
        else -> "en"
    }

    // Responses may report success either as 0 or as this second value; any other code fails the
    // chunk.
    private fun isProviderSuccessCode(code: Int): Boolean = code == 0 || code == 20_000_000

    private companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
