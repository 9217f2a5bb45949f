/*
 * Sends a list of chat messages as one JSON POST to the configured chat completions endpoint and
 * returns the text of the first choice. complete runs a retry loop around performRequest.
 * performRequest builds the request with makeRequest, turns network failures, non-2xx statuses and
 * unreadable bodies into LiteLLMClientError cases, and pulls the text out with parseContent. Each
 * start, retry, success and final failure is logged through AppLogger. The RequestFailed log
 * fields read the HTTP status back out of the message text that requestError writes.
 */
package com.zalvoza.translator.services.llm.shared

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.cancellation.CancellationException

/**
 * The HTTP client can be injected. When it is not, an OkHttp-backed client is built from the
 * configuration's timeout, so each client instance keeps its own transport.
 */
class LiteLLMChatCompletionClient(
    private val configuration: LiteLLMChatCompletionClientConfiguration,
    private val operationName: String,
    private val httpClient: LiteLLMHTTPClient = OkHttpLiteLLMHTTPClient(configuration.timeoutInterval)
) : LiteLLMChatCompletionClientProtocol {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    /**
     * With explicitNulls off, a null responseFormat is left out of the encoded body instead of
     * being sent as null. With encodeDefaults off, properties that still hold their default values
     * are also left out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    override suspend fun complete(
        messages: List<LiteLLMChatMessage>,
        responseFormat: LiteLLMResponseFormat?
    ): String {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Llm,
                level = AppLogLevel.Info,
                name = "LLM请求开始",
                message = "LLM请求开始",
                fields = listOf(
                    AppLogField.string("操作", operationName),
                    AppLogField.int("消息数量", messages.size),
                    AppLogField.string("响应格式", responseFormat?.rawType ?: "默认")
                )
            )
        )

        var lastError: LiteLLMClientError? = null
        // The range is inclusive, so maxRetryCount 2 gives attempts 0, 1 and 2, which is three
        // requests at most.
        for (attempt in 0..configuration.maxRetryCount) {
            try {
                val content = performRequest(messages, responseFormat)
                AppLogger.shared.log(
                    AppLogEvent(
                        domain = AppLogDomain.Llm,
                        level = AppLogLevel.Info,
                        name = "LLM请求成功",
                        message = "LLM请求成功",
                        fields = listOf(
                            AppLogField.string("操作", operationName),
                            AppLogField.contentLength("响应内容", content)
                        )
                    )
                )
                return content
            } catch (error: LiteLLMClientError) {
                lastError = error
                // A typed error ends the loop at once when it is not retryable. Otherwise it ends
                // the loop on the last attempt. In both cases it is logged and rethrown unchanged.
                if (!error.isRetryable || attempt >= configuration.maxRetryCount) {
                    logFailure(error)
                    throw error
                }
                // The caller passes attempt + 1, and logRetry adds one more before logging. So a
                // failure on attempt 0 is logged with the next attempt shown as 2, which is a
                // 1-based count.
                logRetry(attempt + 1, error)
            } catch (cancellation: CancellationException) {
                // This catch must come before the Throwable catch. Otherwise coroutine
                // cancellation would be wrapped as a Transport error and retried instead of ending
                // the call.
                throw cancellation
            } catch (newError: Throwable) {
                // Unexpected failures are treated as transport errors and always retried
                val error = LiteLLMClientError.Transport("${operationName}请求失败: ${newError.message ?: newError}")
                lastError = error
                if (attempt >= configuration.maxRetryCount) {
                    logFailure(error)
                    throw error
                }
                logRetry(attempt + 1, error)
            }
        }

        // Every final iteration either returns or throws, so this line is reached only when
        // maxRetryCount is negative. In that case the range is empty, no request is sent, and
        // InvalidResponse is thrown.
        val error = lastError ?: LiteLLMClientError.InvalidResponse("${operationName}返回了无法识别的响应")
        logFailure(error)
        throw error
    }

    private suspend fun performRequest(
        messages: List<LiteLLMChatMessage>,
        responseFormat: LiteLLMResponseFormat?
    ): String {
        val response = try {
            httpClient.data(makeRequest(messages, responseFormat))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (networkError: Throwable) {
            // Any non-cancellation failure from the HTTP layer becomes Transport. The original
            // exception's message is kept, or its toString when the message is null.
            throw LiteLLMClientError.Transport("${operationName}请求失败: ${networkError.message ?: networkError}")
        }

        // A status such as 404 or 500 skips body parsing entirely. requestError then builds the
        // error from the error body instead.
        if (response.statusCode !in 200..299) {
            throw requestError(data = response.data, statusCode = response.statusCode)
        }

        val content = try {
            parseContent(response.data)
        } catch (_: Throwable) {
            // Any failure while parsing becomes RequestFailed, including a missing "choices" or
            // "message" key, a non-object root, or a content part that is not valid. Only the body
            // length is reported, not the body itself.
            throw LiteLLMClientError.RequestFailed("${operationName}响应解析失败（响应体长度 ${response.data.size}）")
        }
        // A successful status with no choices, null content or an empty string is still treated as
        // a failure.
        if (content.isNullOrEmpty()) {
            throw LiteLLMClientError.InvalidResponse("${operationName}返回了无法识别的响应")
        }
        return content
    }

    private fun makeRequest(
        messages: List<LiteLLMChatMessage>,
        responseFormat: LiteLLMResponseFormat?
    ): Request {
        val requestBody = LiteLLMChatCompletionRequest(
            model = configuration.model,
            stream = false,
            responseFormat = responseFormat?.let {
                LiteLLMChatCompletionRequest.ResponseFormat(it.rawType)
            },
            messages = messages
        )

        val body = json.encodeToString(
            LiteLLMChatCompletionRequest.serializer(),
            requestBody
        ).toRequestBody(JSON_MEDIA_TYPE)

        // The API key is resolved each time a request is built, so every retry resolves it again.
        return Request.Builder()
            .url(configuration.endpoint)
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${AISecretsRuntimeAPIKey.resolve(configuration.apiKey)}")
            .build()
    }

    private fun requestError(data: ByteArray, statusCode: Int): LiteLLMClientError {
        val baseMessage = "${operationName}请求失败（HTTP $statusCode）"
        // The detail is taken only from a body shaped like {"error":{"message":...}}. Any other
        // shape, or invalid JSON, is caught here and gives null.
        val detail = runCatching {
            json.parseToJsonElement(data.decodeToString())
                .jsonObject["error"]
                ?.jsonObject
                ?.get("message")
                ?.jsonPrimitive
                ?.contentOrNull
        }.getOrNull()
        // A body of {"error":{"message":"quota"}} with status 429 gives the base message with ":
        // quota" appended. Without a detail, the status and body length are reported instead.
        if (!detail.isNullOrEmpty()) {
            return LiteLLMClientError.RequestFailed("$baseMessage: $detail")
        }
        return LiteLLMClientError.RequestFailed("${operationName}请求失败（HTTP $statusCode，响应体长度 ${data.size}）")
    }

    private fun parseContent(data: ByteArray): String? {
        val root = json.parseToJsonElement(data.decodeToString()).jsonObject
        // Only the first choice is read, and any later choices are ignored. An empty "choices"
        // array returns null.
        val firstChoice = root.getValue("choices").jsonArray.firstOrNull() ?: return null
        val choiceObject = firstChoice.jsonObject

        val content = choiceObject
            .getValue("message")
            .jsonObject["content"]
            ?: return null

        return when (content) {
            is JsonPrimitive -> content.contentOrNull
            // Content may also be an array of parts whose text fields are concatenated
            is JsonArray -> content.joinToString("") { part ->
                val obj = part as? JsonObject ?: throw IllegalArgumentException("Invalid content part")
                // Parts with no "text" add nothing. For example,
                // [{"text":"a"},{"type":"x"},{"text":"b"}] yields "ab".
                val text = obj["text"] ?: return@joinToString ""
                val primitive = text as? JsonPrimitive ?: throw IllegalArgumentException("Invalid content text")
                // A JSON string primitive prints with its quotes. This rejects numbers, booleans
                // and null as text values.
                if (!primitive.toString().startsWith("\"")) {
                    throw IllegalArgumentException("Invalid content text")
                }
                primitive.contentOrNull ?: throw IllegalArgumentException("Invalid content text")
            }
            else -> null
        }
    }

    private fun logRetry(nextAttempt: Int, error: LiteLLMClientError) {
        // Logged at warning level, separately from the error-level log that logFailure writes when
        // the loop gives up.
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Llm,
                level = AppLogLevel.Warning,
                name = "LLM准备重试",
                message = "LLM准备重试",
                fields = listOf(
                    AppLogField.string("操作", operationName),
                    AppLogField.int("下次尝试", nextAttempt + 1),

                ) + error.logFields()
            )
        )
    }

    private fun logFailure(error: LiteLLMClientError) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.Llm,
                level = AppLogLevel.Error,
                name = "LLM请求失败",
                message = "LLM请求失败",
                fields = listOf(
                    AppLogField.string("操作", operationName),
                ) + error.logFields()
            )
        )
    }

}

/**
 * Only RequestFailed entries can carry an HTTP status code. When none can be found, listOfNotNull
 * drops that field.
 */
private fun LiteLLMClientError.logFields(): List<AppLogField> {
    return when (this) {
        is LiteLLMClientError.RequestFailed -> {
            listOfNotNull(
                AppLogField.string("网络阶段", "LLM请求"),
                httpStatusCodeFromDetail(detail)?.let { AppLogField.int("HTTP状态码", it) },
                AppLogField.errorDetail(detail)
            )
        }

        is LiteLLMClientError.Transport -> {
            listOf(
                AppLogField.string("网络阶段", "LLM请求"),
                AppLogField.errorDetail(detail)
            )
        }

        is LiteLLMClientError.InvalidResponse -> {
            listOf(
                AppLogField.string("错误类型", "InvalidResponse"),
                AppLogField.errorDetail(detail)
            )
        }
    }
}

// Reads the digits that directly follow "HTTP " in the error detail.
private fun httpStatusCodeFromDetail(detail: String): Int? {
    val marker = "HTTP "
    val markerIndex = detail.indexOf(marker)
    if (markerIndex < 0) return null

    // For "…（HTTP 500，响应体长度 12）", the digits stop at the full-width comma, giving 500. The
    // parse-failure message contains no "HTTP " marker, so it gives null.
    return detail
        .drop(markerIndex + marker.length)
        .takeWhile(Char::isDigit)
        .toIntOrNull()
}
