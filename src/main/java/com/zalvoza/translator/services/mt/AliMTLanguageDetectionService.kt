/*
 * Detects the language of a source text by sending a signed form POST for the GetDetectLanguage
 * action and decoding the JSON reply. detectLanguage runs the attempt loop; each attempt calls
 * performDetection, which builds a request with makeURLRequest, sends it through httpClient and
 * turns the status and body into either a detection or a typed error. Whether to try again depends
 * on the error's isRetryable flag and the remaining attempt budget. The logging helpers add the
 * request id, host, source-text length and attempt index to every event.
 */
package com.zalvoza.translator.services.mt

import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Instant and nonce come from injected providers, so fixed values give a repeatable signature for
 * a given configuration and request.
 */
class AliMTLanguageDetectionService(
    private val configuration: AliMTLanguageDetectionConfiguration,
    private val httpClient: AliMTLanguageDetectionHTTPClient =
        OkHttpAliMTLanguageDetectionHTTPClient(configuration.timeoutInterval),
    private val instantProvider: () -> Instant = { Instant.now() },
    private val nonceProvider: () -> String = { UUID.randomUUID().toString() },
) : AliMTLanguageDetectionServiceProtocol {
    // Ignoring unknown keys lets one body be parsed both as an error shape and as a detection
    // shape, even though each shape lacks the other's fields.
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun detectLanguage(request: AliMTLanguageDetectionRequest): AliMTLanguageDetection {
        val startedAt = System.nanoTime()
        var lastError: AliMTLanguageDetectionServiceError? = null

        // The range is inclusive, so maxRetryCount 2 gives attempts 0, 1 and 2 (three calls), and
        // 0 gives a single call.
        for (attempt in 0..configuration.maxRetryCount) {
            log(request, attempt, AppLogLevel.Info, "语种识别请求开始")
            try {
                val detection = performDetection(request)
                log(
                    request,
                    attempt,
                    AppLogLevel.Info,
                    "语种识别请求成功",
                    listOf(
                        AppLogField.durationMillis("耗时毫秒", elapsedMilliseconds(startedAt)),
                        AppLogField.language(detection.detectedLanguage),
                    ),
                )
                return detection
            } catch (cancellation: CancellationException) {
                log(request, attempt, AppLogLevel.Warning, "语种识别请求已取消")
                throw cancellation
            } catch (error: AliMTLanguageDetectionServiceError) {
                // Typed errors are retried only when they are retryable and attempts remain;
                // otherwise the original error is logged and rethrown.
                if (!error.isRetryable || attempt >= configuration.maxRetryCount) {
                    logFailure(request, attempt, startedAt, error)
                    throw error
                }
                logRetry(request, attempt, error)
                lastError = error
            } catch (throwable: Throwable) {
                // Any other failure, including a signing exception from makeURLRequest, becomes
                // Transport and is retried whatever its kind until the budget runs out.
                val transport = AliMTLanguageDetectionServiceError.Transport(throwable.message ?: throwable.toString())
                lastError = transport
                if (attempt >= configuration.maxRetryCount) {
                    logFailure(request, attempt, startedAt, transport)
                    throw transport
                }
                logRetry(request, attempt, transport)
            }
        }
        // Reached only when the loop runs zero times, for example with a negative maxRetryCount,
        // in which case lastError is null and InvalidResponse is thrown.
        throw lastError ?: AliMTLanguageDetectionServiceError.InvalidResponse
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    internal fun makeURLRequest(request: AliMTLanguageDetectionRequest): Request {
        val accessKeyId = AISecretsRuntimeAPIKey.resolve(configuration.accessKeyID)
        val accessKeySecret = AISecretsRuntimeAPIKey.resolve(configuration.accessKeySecret)
        // The nonce and timestamp are generated again each time this is built, so every retry
        // carries a fresh signature.
        val parameters = mutableMapOf(
            "AccessKeyId" to accessKeyId,
            "Action" to "GetDetectLanguage",
            "Format" to "JSON",
            "SignatureMethod" to "HMAC-SHA1",
            "SignatureNonce" to nonceProvider(),
            "SignatureVersion" to "1.0",
            "SourceText" to request.sourceText,
            "Timestamp" to AliMTRPCSigner.timestamp(instantProvider()),
            "Version" to "2018-10-12",
        )
        // Signature is added after signing, so it is not part of the signed set; the "POST" passed
        // here must match the method used below.
        parameters["Signature"] = AliMTRPCSigner.signature("POST", parameters, accessKeySecret)
        // The body is the same canonical query that was signed, so the server can recompute the
        // signature from it.
        return Request.Builder()
            .url(configuration.endpoint)
            .post(AliMTRPCSigner.canonicalQuery(parameters).toRequestBody(FORM_MEDIA_TYPE))
            .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            .build()
    }

    private suspend fun performDetection(request: AliMTLanguageDetectionRequest): AliMTLanguageDetection {
        val response = httpClient.data(makeURLRequest(request))
        if (response.statusCode !in 200..299) {
            throw requestFailure(response)
        }

        val body = response.data.decodeToString()
        // A 2xx body can still describe an error; only a parsed, non-empty code counts as one,
        // with the code itself used as detail when there is no message.
        val error = runCatching { json.decodeFromString<AliMTErrorResponse>(body) }
            .getOrNull()
            ?.takeIf { !it.code.isNullOrEmpty() }
        if (error != null) {
            throw AliMTLanguageDetectionServiceError.Service(
                code = error.code!!,
                detail = error.message ?: error.code!!,
            )
        }

        // A body that does not match the detection shape becomes InvalidResponse rather than a
        // decoding exception.
        val decoded = runCatching { json.decodeFromString<AliMTDetectionResponse>(body) }
            .getOrElse { throw AliMTLanguageDetectionServiceError.InvalidResponse }
        // A blank or whitespace-only language is treated as invalid, not as an unknown language.
        val language = decoded.detectedLanguage.trim()
        if (language.isEmpty()) {
            throw AliMTLanguageDetectionServiceError.InvalidResponse
        }
        return AliMTLanguageDetection(request.id, language)
    }

    // For a non-2xx reply, a parsed service error is returned only when it is retryable. Otherwise
    // the result is RequestFailed; a 503 with an unparsable body gives code 503, detail "HTTP 503"
    // and the body's byte count.
    private fun requestFailure(response: MTHTTPResponse): AliMTLanguageDetectionServiceError {
        val error = runCatching { json.decodeFromString<AliMTErrorResponse>(response.data.decodeToString()) }
            .getOrNull()
        val serviceError = error?.code?.let {
            AliMTLanguageDetectionServiceError.Service(it, error.message ?: it)
        }
        if (serviceError?.isRetryable == true) {
            return serviceError
        }
        return AliMTLanguageDetectionServiceError.RequestFailed(
            code = response.statusCode,
            detail = error?.message ?: "HTTP ${response.statusCode}",
            responseBodyLength = response.data.size,
        )
    }

    // The attempt index is zero-based, so a failure on attempt 0 logs 2 as the next attempt.
    private fun logRetry(
        request: AliMTLanguageDetectionRequest,
        attempt: Int,
        error: AliMTLanguageDetectionServiceError,
    ) {
        // Next attempt number, counted from 1.
        log(
            request,
            attempt,
            AppLogLevel.Warning,
            "语种识别准备重试",
            listOf(AppLogField.int("下次尝试", attempt + 2)) + error.logFields(),
        )
    }

    private fun logFailure(
        request: AliMTLanguageDetectionRequest,
        attempt: Int,
        startedAt: Long,
        error: AliMTLanguageDetectionServiceError,
    ) {
        // The duration is measured from the first attempt's start, so it includes every retry.
        log(
            request,
            attempt,
            AppLogLevel.Error,
            "语种识别请求失败",
            listOf(AppLogField.durationMillis("耗时毫秒", elapsedMilliseconds(startedAt))) + error.logFields(),
        )
    }

    private fun log(
        request: AliMTLanguageDetectionRequest,
        attempt: Int,
        level: AppLogLevel,
        message: String,
        additionalFields: List<AppLogField> = emptyList(),
    ) {
        AppLogger.shared.log(
            AppLogEvent(
                domain = AppLogDomain.MachineTranslation,
                level = level,
                name = message,
                message = message,
                fields = listOf(
                    AppLogField.string("语种识别ID", request.id),
                    AppLogField.string("服务地址", configuration.endpoint.substringAfter("://").substringBefore('/')),
                    AppLogField.contentLength("源文本", request.sourceText),
                    AppLogField.int("重试序号", attempt),
                ) + additionalFields,
            ),
        )
    }

    // Integer division truncates, so 1,500,000 ns is reported as 1 ms.
    private fun elapsedMilliseconds(startedAt: Long): Long =
        (System.nanoTime() - startedAt) / 1_000_000L

    private companion object {
        /**
         * Matches the explicit Content-Type header set on each request.
         */
        val FORM_MEDIA_TYPE = "application/x-www-form-urlencoded; charset=utf-8".toMediaType()
    }
}
