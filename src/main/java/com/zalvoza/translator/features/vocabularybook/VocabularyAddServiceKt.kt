/*
 * Sends a vocabulary-add log event through the shared AppLogger, always tagged with the
 * Persistence domain. The level defaults to Info and the fields to an empty list, so for a plain
 * event callers pass only a name and a message.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

internal fun logVocabularyAdd(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Persistence,
            level = level,
            name = name,
            message = message,
            fields = fields,
        ),
    )
}
