package com.zalvoza.translator.features.listen.reporting

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

internal const val ListenEventTypeSegment = "listening_segment"

internal val JsonMediaType = "application/json".toMediaType()

/**
 * Unknown keys are ignored so added server fields don't break decoding; defaults are always
 * written out.
 */
internal val ListenDefaultJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun defaultListenLearningClient(): OkHttpClient =
    OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory(
                "learning_report",
            ),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

private const val ResultAccepted = "accepted"

private const val EnvelopeTypeError = "error"

private const val EventsBatchPath = "/v1/learning/events/batch"

private const val JsonContentType = "application/json; charset=utf-8"
