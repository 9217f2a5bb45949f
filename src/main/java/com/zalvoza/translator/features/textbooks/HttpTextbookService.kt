/*
 * Wraps the textbook backend's HTTP API: it fetches filter options, paged book lists and book
 * details, and posts media refresh requests. Every call builds a URL under the fixed path prefix,
 * adds JSON and bearer-token headers, and runs the blocking OkHttp call on the IO dispatcher. Each
 * response body is read as an envelope whose type field chooses between returning data and
 * throwing TextbookRequestError. The same error type covers non-2xx statuses, malformed bodies,
 * missing data and unknown types.
 */
package com.zalvoza.translator.features.textbooks

import com.zalvoza.translator.services.secrets.AISecretIdentifier
import com.zalvoza.translator.services.secrets.AISecretsRuntimeAPIKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The API key is kept as a placeholder and resolved each time requestBuilder runs.
 */
class HttpTextbookService(
    private val baseUrl: HttpUrl = "https://textbook-backend.example".toHttpUrl(),
    private val client: OkHttpClient = defaultClient,
    private val apiKeyPlaceholder: String = AISecretsRuntimeAPIKey.placeholder(AISecretIdentifier.Listening)
) : TextbookService, TextbookDetailService, TextbookMediaService {

    override suspend fun fetchFilters(): TextbookFilterOptions {
        return get("filters")
    }

    /**
     * Optional values that are null or only whitespace are left out of the query, so a cursor of "
     * " trims to "" and is not sent. The limit is always sent, taken from effectiveLimit.
     */
    override suspend fun fetchBooks(request: TextbookListRequest): TextbookPage {
        val query = buildList {
            request.gradeTagBizId?.trim()?.takeIf(String::isNotEmpty)?.let { add("gradeTagBizId" to it) }
            request.editionTagBizId?.trim()?.takeIf(String::isNotEmpty)?.let { add("editionTagBizId" to it) }
            request.cursor?.trim()?.takeIf(String::isNotEmpty)?.let { add("cursor" to it) }
            add("limit" to request.effectiveLimit.toString())
        }
        return get("list", query)
    }

    override suspend fun fetchDetail(request: TextbookDetailRequest): TextbookDetail {
        // The data is decoded as a JsonElement first, so one tree serves both the typed decode and
        // the raw word text.
        val rawData = get<JsonElement>("detail", listOf("bizId" to request.bizId))
        // zip stops at the shorter list, so unmatched units or words are skipped. getValue throws
        // if the raw data has no "units" or "words" key.
        val detail = json.decodeFromJsonElement<TextbookDetail>(rawData)
        // Attach each word's raw JSON, matched by position within its unit.
        detail.units.zip(rawData.jsonObject.getValue("units").jsonArray).forEach { (unit, rawUnit) ->
            unit.words.zip(rawUnit.jsonObject.getValue("words").jsonArray).forEach { (word, rawWord) ->
                word.rawItemJson = rawWord.toString()
            }
        }
        return detail
    }

    /**
     * The request is serialized with the shared Json and POSTed. The reply goes through the same
     * envelope handling as GET calls.
     */
    override suspend fun refreshMedia(request: TextbookMediaRequest): TextbookMediaResponse {
        val body = json.encodeToString(request)
            .toRequestBody("application/json".toMediaType())
        val httpRequest = requestBuilder(endpoint("media/refresh"))
            .post(body)
            .build()
        return execute(httpRequest)
    }

    /**
     * Inline and reified so that execute can look up T's serializer at the call site.
     * addQueryParameter percent-encodes names and values.
     */
    private suspend inline fun <reified T> get(
        path: String,
        query: List<Pair<String, String>> = emptyList()
    ): T {
        val requestURL = endpoint(path).newBuilder()
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
        val request = requestBuilder(requestURL).get().build()
        return execute(request)
    }

    /**
     * use closes the response on every path, including the throws.
     */
    private suspend inline fun <reified T> execute(request: Request): T = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The error envelope is decoded with untyped data only to read its error fields. If
            // that decode fails, the code falls back to the X-Request-Id header and a message
            // holding the status code.
            if (!response.isSuccessful) {
                val envelope = try {
                    json.decodeFromString(TextbookEnvelope.serializer(JsonElement.serializer()), raw)
                } catch (_: Exception) {
                    null
                }
                throw TextbookRequestError(
                    httpStatus = response.code,
                    code = envelope?.error?.code,
                    detailCode = envelope?.error?.detailCode,
                    traceId = envelope?.traceId ?: response.header("X-Request-Id"),
                    message = envelope?.error?.message ?: "请求失败（HTTP ${response.code}）"
                )
            }

            // A 2xx body that does not match the envelope for T raises a format error without a
            // trace id.
            val envelope = try {
                json.decodeFromString(TextbookEnvelope.serializer(serializer<T>()), raw)
            } catch (_: Exception) {
                throw TextbookRequestError(
                    httpStatus = response.code,
                    message = "教材接口返回格式错误"
                )
            }
            // Only "response" returns a value, and only when data is non-null. "error" throws even
            // on a 2xx status.
            when (envelope.type) {
                "response" -> {
                    envelope.data ?: throw TextbookRequestError(
                        httpStatus = response.code,
                        traceId = envelope.traceId,
                        message = "教材接口缺少数据"
                    )
                }
                "error" -> {
                    val error = envelope.error ?: throw TextbookRequestError(
                        httpStatus = response.code,
                        traceId = envelope.traceId,
                        message = "教材接口缺少错误详情"
                    )
                    throw TextbookRequestError(
                        httpStatus = response.code,
                        code = error.code,
                        detailCode = error.detailCode,
                        traceId = envelope.traceId,
                        message = error.message
                    )
                }
                else -> throw TextbookRequestError(
                    httpStatus = response.code,
                    traceId = envelope.traceId,
                    message = "未知教材响应类型"
                )
            }
        }
    }

    /**
     * encodedPath replaces any path on baseUrl, and the query and fragment are cleared. For
     * example, "list" becomes "/v1/listening/textbooks/list".
     */
    private fun endpoint(path: String): HttpUrl {
        return baseUrl.newBuilder()
            .encodedPath("$pathPrefix/$path")
            .query(null)
            .fragment(null)
            .build()
    }

    /**
     * header replaces any earlier value rather than adding a second one.
     */
    private fun requestBuilder(requestURL: HttpUrl): Request.Builder = Request.Builder()
        .url(requestURL)
        .header("Accept", "application/json")
        .header("Authorization", "Bearer ${AISecretsRuntimeAPIKey.resolve(apiKeyPlaceholder)}")

    companion object {
        const val pathPrefix: String = "/v1/listening/textbooks"

        // ignoreUnknownKeys lets responses carry fields the models lack without failing.
        internal val json = Json { ignoreUnknownKeys = true }

        // The client allows 15 s to connect and 30 s between reads, and caps the whole call at 45
        // s.
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
    }
}
