/*
 * Holds shared helpers for the dictionary provider: a clamped elapsed-time calculation and a
 * logging wrapper.
 */
@file:JvmName("EcdictDictionaryProviderKt")

package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Clamps at zero if the wall clock moves backwards; for example, a start of 1000 with a current
 * time of 900 gives 0 rather than -100.
 */
internal fun elapsedMillis(startedAt: Long): Long =
    (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)

internal fun logVocabularyDictionary(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList()
) {
    // Every event goes to AppLogger.shared under the Network domain, by default at Info level with
    // no fields.
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Network,
            level = level,
            name = name,
            message = message,
            fields = fields
        )
    )
}
