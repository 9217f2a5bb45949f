/*
 * Runs an OkHttp request blocking on the IO dispatcher and returns the body bytes with the status
 * code.
 */
package com.zalvoza.translator.services.mt

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpMTHTTPClient(
    internal val client: OkHttpClient
) : MTHTTPClient {
    /**
     * Seconds become whole milliseconds, so 2.5 gives 2500.
     */
    constructor(timeoutInterval: Double = 10.0) : this(
        OkHttpClient.Builder()
            .callTimeout((timeoutInterval * 1000).roundToLong(), TimeUnit.MILLISECONDS)
            .build()
    )

    override suspend fun data(request: Request): MTHTTPResponse = withContext(Dispatchers.IO) {
        // execute blocks the IO thread, and use closes the response once the body is read.
        client.newCall(request).execute().use { response ->
            MTHTTPResponse(
                data = response.body?.bytes() ?: ByteArray(0),
                statusCode = response.code
            )
        }
    }
}
