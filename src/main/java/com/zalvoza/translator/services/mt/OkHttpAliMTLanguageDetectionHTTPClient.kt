/*
 * Sends an OkHttp request asynchronously and suspends until it finishes, bridging OkHttp's
 * callback API into a cancellable coroutine. The whole body is read into bytes and returned with
 * the status code. Transport failures resume the caller with the IOException.
 */
package com.zalvoza.translator.services.mt

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlin.math.roundToLong
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpAliMTLanguageDetectionHTTPClient(
    internal val client: OkHttpClient
) : AliMTLanguageDetectionHTTPClient {
    /**
     * Converts seconds to a whole-call timeout in milliseconds, so 10.0 becomes 10000 ms.
     */
    constructor(timeoutInterval: Double = 10.0) : this(
        OkHttpClient.Builder()
            .callTimeout((timeoutInterval * 1000).roundToLong(), TimeUnit.MILLISECONDS)
            .build()
    )

    override suspend fun data(request: Request): MTHTTPResponse =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call, which then reports onFailure.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // Skips resuming a continuation that cancellation has already finished.
                    if (!continuation.isActive) return
                    continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even on the early return, and a missing body yields
                    // an empty array.
                    response.use {
                        if (!continuation.isActive) return
                        continuation.resume(
                            MTHTTPResponse(
                                data = it.body?.bytes() ?: ByteArray(0),
                                statusCode = it.code
                            )
                        )
                    }
                }
            })
        }
}
