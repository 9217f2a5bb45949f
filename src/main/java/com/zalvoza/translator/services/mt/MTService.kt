/*
 * Sends one machine-translation request as a JSON POST through an injected HTTP client and turns
 * the reply into an MTTranslation, retrying failed attempts up to the configured limit. translate
 * runs the retry loop and the logging, performTranslation does one round trip, makeURLRequest
 * builds the HTTP request, and requestFailure turns a non-2xx reply into an error. Every failure
 * reaches the caller as an MTServiceError, except coroutine cancellation, which is rethrown
 * unchanged. The json instance is shared by request encoding, response decoding and error-body
 * decoding.
 */
package com.zalvoza.translator.services.mt

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.cancellation.CancellationException

/**
 * 机器翻译服务实现。使用 OkHttp + kotlinx.serialization 发送翻译请求并解析响应。
 */
class MTService(
    private val configuration: MTConfiguration,
    private val httpClient: MTHTTPClient = OkHttpMTHTTPClient(configuration.timeoutInterval),
) : MTServiceProtocol {
    /**
     * With ignoreUnknownKeys, extra fields in replies do not fail decoding. With encodeDefaults
     * off and explicitNulls off, properties at their default value and null properties are left
     * out of the encoded request body.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
            explicitNulls = false
        }

    override suspend fun translate(request: MTRequest): MTTranslation {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.MachineTranslation,
                level = AppLogLevel.Info,
                name = "机器翻译请求开始",
                message = "机器翻译请求开始",
                fields =
                    listOf(
                        AppLogField.string("请求ID", request.id),
                        AppLogField.contentLength("原文", request.sourceText),
                        AppLogField.language(request.sourceLanguage),
                        AppLogField.string("目标语言", request.targetLanguage),
                    ),
            ),
        )

        var lastError: MTServiceError? = null
        // The loop makes maxRetryCount + 1 attempts. For example, maxRetryCount 2 gives attempts
        // 0, 1 and 2, and a failure at index 2 is thrown. repeat is inline, so the return inside
        // it leaves translate directly.
        repeat(configuration.maxRetryCount + 1) { attemptIndex ->
            try {
                return performTranslation(request).also { translation ->
                    AppLogger.shared.log(
                        AppLogEvent(
                            domain = AppLogDomain.MachineTranslation,
                            level = AppLogLevel.Info,
                            name = "机器翻译请求成功",
                            message = "机器翻译请求成功",
                            fields =
                                listOf(
                                    AppLogField.string("请求ID", request.id),
                                    AppLogField.contentLength("译文", translation.translatedText),
                                    AppLogField.string("检测源语言", translation.detectedSourceLanguage),
                                    AppLogField.int("总Token数", translation.usage?.totalTokens ?: 0),
                                ),
                        ),
                    )
                }
            } catch (error: MTServiceError) {
                lastError = error
                // A non-retryable error, or any error on the last attempt, is logged once as a
                // failure and rethrown as is.
                if (!error.isRetryable || attemptIndex >= configuration.maxRetryCount) {
                    logFailure(request, error)
                    throw error
                }
                // The attempt index is 0-based. logRetry adds one more, so the log shows the
                // 1-based number of the coming attempt: 2 after the first attempt fails.
                logRetry(request, attemptIndex + 1, error)
            } catch (error: CancellationException) {
                // This catch must come before the Throwable catch, or cancelling the coroutine
                // would be wrapped as Transport and retried.
                throw error
            } catch (error: Throwable) {
                // Any other exception, including JSON decoding errors from performTranslation,
                // becomes a Transport error, which is always retryable.
                val transportError = MTServiceError.Transport(error.message ?: error.toString())
                lastError = transportError
                if (attemptIndex >= configuration.maxRetryCount) {
                    logFailure(request, transportError)
                    throw transportError
                }
                logRetry(request, attemptIndex + 1, transportError)
            }
        }

        // This is reached only when no attempt runs. For example, maxRetryCount -1 gives
        // repeat(0), which leaves lastError null, so InvalidResponse is thrown.
        val finalError = lastError ?: MTServiceError.InvalidResponse
        logFailure(request, finalError)
        throw finalError
    }

    private suspend fun performTranslation(request: MTRequest): MTTranslation {
        val response = httpClient.data(makeURLRequest(request))
        // A 503 here becomes RequestFailed(503, …), which translate retries. A 400 fails
        // immediately.
        if (response.statusCode !in 200..299) {
            throw requestFailure(response)
        }

        // The body is decoded as UTF-8. Malformed JSON throws a serialization exception, which
        // translate treats as a transport failure.
        val apiResponse = json.decodeFromString<MTAPIResponse>(response.data.decodeToString())
        // The first choice's content is used. No choices, a null message or content, or an empty
        // string all give InvalidResponse, which is not retried.
        val translatedText =
            apiResponse.choices
                .firstOrNull()
                ?.message
                ?.content
                ?.takeIf { it.isNotEmpty() }
                ?: throw MTServiceError.InvalidResponse

        // The source language is never reported from this reply, and usage stays null when the
        // reply has no usage block.
        return MTTranslation(
            id = request.id,
            translatedText = translatedText,
            detectedSourceLanguage = null,
            usage =
                apiResponse.usage?.let {
                    MTUsage(
                        promptTokens = it.promptTokens,
                        completionTokens = it.completionTokens,
                        totalTokens = it.totalTokens,
                    )
                },
        )
    }

    /**
     * The error body is parsed for its message. If parsing fails or the message is null, the
     * detail falls back to text like "HTTP 502".
     */
    private fun requestFailure(response: MTHTTPResponse): MTServiceError {
        val detail =
            runCatching {
                json.decodeFromString<MTAPIErrorResponse>(response.data.decodeToString()).error.message
            }.getOrElse {
                // 错误响应体无法解析时，回退到 HTTP 状态码作为错误详情。
                null
            } ?: "HTTP ${response.statusCode}"

        return MTServiceError.RequestFailed(response.statusCode, detail)
    }

    /**
     * The request is built again on every attempt, so the API key is resolved through
     * AISecretsRuntimeAPIKey once per attempt. A null source language is sent as "auto".
     */
    private fun makeURLRequest(request: MTRequest): Request {
        // 机器翻译请求体。
        val payload =
            MTAPIRequest(
                model = configuration.model,
                messages = listOf(MTAPIRequest.Message(role = "user", content = request.sourceText)),
                translationOptions =
                    MTAPIRequest.TranslationOptions(
                        sourceLang = request.sourceLanguage ?: "auto",
                        targetLang = request.targetLanguage,
                    ),
            )

        // The Content-Type header is set explicitly, alongside the media type already attached to
        // the body.
        return Request.Builder()
            .url(configuration.endpoint)
            .post(json.encodeToString(MTAPIRequest.serializer(), payload).toRequestBody(JSON_MEDIA_TYPE))
            // 机器翻译请求的 Content-Type。
            .header("Content-Type", "application/json")
            // 机器翻译凭证。
            .header("Authorization", "Bearer ${AISecretsRuntimeAPIKey.resolve(configuration.apiKey)}")
            .build()
    }

    /**
     * This logs at warning level. It is called only when another attempt will follow.
     */
    private fun logRetry(
        request: MTRequest,
        nextAttempt: Int,
        error: MTServiceError,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.MachineTranslation,
                level = AppLogLevel.Warning,
                name = "机器翻译准备重试",
                message = "机器翻译准备重试",
                fields =
                    listOf(
                        AppLogField.string("请求ID", request.id),
                        AppLogField.int("下次尝试", nextAttempt + 1),
                    ) + error.logFields(),
            ),
        )
    }

    /**
     * This logs at error level, once per failed translate call, just before the error is thrown.
     */
    private fun logFailure(
        request: MTRequest,
        error: MTServiceError,
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.MachineTranslation,
                level = AppLogLevel.Error,
                name = "机器翻译请求失败",
                message = "机器翻译请求失败",
                fields = listOf(AppLogField.string("请求ID", request.id)) + error.logFields(),
            ),
        )
    }

    companion object {
        /**
         * The media type is parsed once and shared by all request bodies.
         */
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
