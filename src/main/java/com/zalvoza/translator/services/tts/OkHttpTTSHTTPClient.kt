/*
 * Sends a prepared OkHttp request on the IO dispatcher and packs the status code, body bytes,
 * content type and a trimmed trace header into a TTSHTTPResponse. The secondary constructor turns
 * a timeout in seconds into a whole-call timeout in milliseconds.
 */
package com.zalvoza.translator.services.tts

import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpTTSHTTPClient(
    internal val client: OkHttpClient,
) : TTSHTTPClient {
    /**
     * The timeout in seconds is rounded to whole milliseconds, so 2.5 becomes 2500 ms.
     */
    constructor(timeoutInterval: Double = 10.0) : this(
        OkHttpClient.Builder()
            .callTimeout((timeoutInterval * 1_000).roundToLong(), TimeUnit.MILLISECONDS)
            .build()
    )

    /**
     * execute() blocks the thread, so it runs on Dispatchers.IO.
     */
    override suspend fun data(request: Request): TTSHTTPResponse = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.bytes() ?: ByteArray(0)
            // A trace header that is blank after trimming becomes null.
            TTSHTTPResponse(
                data = body,
                statusCode = response.code,
                mimeType = response.body?.contentType()?.toString(),
                autoarkTraceID = response.header(AUTOARK_TRACE_ID_HEADER)?.trim()?.ifEmpty { null },
            )
        }
    }

    companion object {
        private const val AUTOARK_TRACE_ID_HEADER = "autoark-trace-id"
    }
}
