package com.zalvoza.translator.features.scenariopractice.reporting

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

internal fun defaultLearningReportClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory("learning_report"),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
}

internal const val EventsBatchPath = "/v1/learning/events/batch"
internal const val EventTypeScenarioCompleted = "scenario_completed"
internal const val EnvelopeTypeError = "error"
internal const val ResultAccepted = "accepted"
internal const val JsonContentType = "application/json; charset=utf-8"
internal val JsonMediaType = "application/json".toMediaType()
internal val DefaultJson = Json {
    // Unknown response fields don't fail decoding, and default-valued properties are still
    // written.
    ignoreUnknownKeys = true
    encodeDefaults = true
}
