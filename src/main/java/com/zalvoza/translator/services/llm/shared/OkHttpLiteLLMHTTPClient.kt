/*
 * Implements the HTTP client on OkHttp, running each blocking call on the IO dispatcher.
 */
package com.zalvoza.translator.services.llm.shared

import java.util.concurrent.TimeUnit

import kotlin.math.roundToLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpLiteLLMHTTPClient(
    internal val client: OkHttpClient,
) : LiteLLMHTTPClient {
    /**
     * The timeout is in seconds and covers the whole call, so 15.0 becomes 15000 ms.
     */
    constructor(timeoutInterval: Double = 15.0) : this(
        OkHttpClient.Builder()
            .callTimeout((timeoutInterval * 1_000).roundToLong(), TimeUnit.MILLISECONDS)
            .build()
    )

    override suspend fun data(request: Request): LiteLLMHTTPResponse =
        withContext(Dispatchers.IO) {
            // use closes the response after reading, a null body becomes an empty array, and
            // non-2xx codes are returned rather than thrown.
            client.newCall(request).execute().use { response ->
                LiteLLMHTTPResponse(
                    data = response.body?.bytes() ?: ByteArray(0),
                    statusCode = response.code,
                )
            }
        }
}
