/*
 * Fetches one dictionary entry over HTTP. The token is turned into a lookup key and joined to the
 * bucket base URL, then loaded as bytes through the injected loader, decoded to text and parsed
 * into an entry paired with its raw JSON. Each stage logs a structured event with the key, the URL
 * and the time elapsed since a single shared start time. Failures are logged by kind (unsupported
 * token, HTTP status, other load error or parse error) and then rethrown, so callers receive the
 * original exception.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel

class HttpEcdictDictionaryProvider(
    private val publicBucketBaseUrl: String,
    private val dataLoader: EcdictDictionaryDataLoading = OkHttpEcdictDictionaryDataLoader()
) : EcdictDictionaryProviding {
    override suspend fun fetchEntry(token: String): VocabularyFetchedEntry {
        val lookupKey = EcdictLookupKey.from(token)
        // An unsupported token fails before any network call, so no start event or duration is
        // logged for it.
        if (lookupKey == null) {
            logVocabularyDictionary(
                level = AppLogLevel.Warning,
                name = "生词本词典请求跳过",
                message = "词典请求词元不支持",
                fields = listOf(AppLogField.string("原始词元", token)),
            )
            throw EcdictDictionaryProviderError.UnsupportedToken
        }

        // Trailing slashes on the base are stripped so that exactly one slash joins it to the
        // relative path.
        val url = "${publicBucketBaseUrl.trimEnd('/')}/${lookupKey.entryRelativePath}"
        // The wall-clock start is read once, and every later duration field, on success or
        // failure, is measured from it.
        val startedAt = System.currentTimeMillis()
        logVocabularyDictionary(
            name = "生词本词典请求开始",
            message = "开始请求生词本词典条目",
            fields = listOf(
                AppLogField.string("词典词元", token),
                AppLogField.string("词典Key", lookupKey.key),
                AppLogField.string("词典前缀", lookupKey.prefix),
                AppLogField.string("词典二级前缀", lookupKey.secondaryPrefix),
                AppLogField.string("词典相对路径", lookupKey.entryRelativePath),
                AppLogField.string("词典URL", url),
            )
        )
        // runCatching catches every Throwable, including coroutine cancellation, so a cancellation
        // is logged as a request failure before being rethrown below.
        val rawData = runCatching {
            dataLoader.loadData(url)
        }.getOrElse { throwable ->
            val durationMs = elapsedMillis(startedAt)
            when (throwable) {
                is EcdictDictionaryProviderError.HttpStatus -> {
                    logVocabularyDictionary(
                        level = AppLogLevel.Error,
                        name = "生词本词典HTTP失败",
                        message = "词典条目返回非成功状态码",
                        fields = listOf(
                            AppLogField.string("词典Key", lookupKey.key),
                            AppLogField.string("词典URL", url),
                            AppLogField.int("HTTP状态码", throwable.statusCode),
                            AppLogField.payloadLength("响应体长度", throwable.responseBody.length),
                            AppLogField.durationMillis("耗时", durationMs),
                        ) + AppLogField.bodyPreview(value = throwable.responseBody)
                    )
                }
                else -> {
                    logVocabularyDictionary(
                        level = AppLogLevel.Error,
                        name = "生词本词典请求失败",
                        message = "词典条目网络请求失败",
                        fields = listOf(
                            AppLogField.string("词典Key", lookupKey.key),
                            AppLogField.string("词典URL", url),
                            AppLogField.durationMillis("耗时", durationMs),
                        ) + AppLogField.errorSummary(throwable)
                    )
                }
            }
            throw throwable
        }

        // decodeToString reads UTF-8 and replaces malformed bytes instead of throwing, so a bad
        // encoding shows up only as a JSON parse error.
        val payload = rawData.decodeToString()
        // The success log runs inside this runCatching, so an exception thrown while logging is
        // also reported as a parse failure.
        return runCatching {
            VocabularyFetchedEntry(
                entry = VocabularyEcdictEntry.decode(payload),
                rawJson = payload
            ).also { fetchedEntry ->
                logVocabularyDictionary(
                    name = "生词本词典请求成功",
                    message = "词典条目获取并解析成功",
                    fields = listOf(
                        AppLogField.string("词典Key", lookupKey.key),
                        AppLogField.string("词典URL", url),
                        AppLogField.payloadLength("响应体长度", payload.length),
                        AppLogField.durationMillis("耗时", elapsedMillis(startedAt)),
                        AppLogField.string("条目单词", fetchedEntry.entry.word),
                        AppLogField.string("条目Key", fetchedEntry.entry.key),
                        AppLogField.count("释义行数", fetchedEntry.entry.translationLines.size),
                    )
                )
            }
        }.getOrElse { throwable ->
            logVocabularyDictionary(
                level = AppLogLevel.Error,
                name = "生词本词典解析失败",
                message = "词典条目JSON解析失败",
                fields = listOf(
                    AppLogField.string("词典Key", lookupKey.key),
                    AppLogField.string("词典URL", url),
                    AppLogField.payloadLength("响应体长度", payload.length),
                    AppLogField.durationMillis("耗时", elapsedMillis(startedAt)),
                ) + AppLogField.errorSummary(throwable) + AppLogField.bodyPreview(value = payload)
            )
            throw throwable
        }
    }
}
