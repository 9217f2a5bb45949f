package com.zalvoza.translator.features.textbooks.reporting

import com.zalvoza.translator.services.network.NetworkRequestDiagnosticsEventListenerFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

const val TextbookEventTypeWordViewed = "textbook_word_viewed"
private const val TextbookEventsBatchPath = "/v1/learning/events/batch"
private const val TextbookResultAccepted = "accepted"
private const val TextbookEnvelopeTypeError = "error"
private const val TextbookJsonContentType = "application/json; charset=utf-8"
internal val TextbookJsonMediaType = "application/json".toMediaType()

/**
 * Ignores extra server fields and writes defaulted fields instead of omitting them.
 */
val TextbookDefaultJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * callTimeout caps the whole call at 20s, though 10s connect plus 15s read could exceed it.
 */
internal fun defaultTextbookLearningClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .eventListenerFactory(
            NetworkRequestDiagnosticsEventListenerFactory(
                "learning_report",
            ),
        )
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
}
