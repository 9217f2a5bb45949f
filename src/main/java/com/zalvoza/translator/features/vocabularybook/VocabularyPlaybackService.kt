package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.services.audio.AudioPlaybackContextScope
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * One shared playback scope with owner id "vocabularyBook", so all vocabulary book playback runs
 * under this single owner.
 */
internal val vocabularyBookPlaybackScope =
    AudioPlaybackContextScope(ownerId = "vocabularyBook")

/**
 * Every event goes to the Audio log domain; level defaults to Info and fields to an empty list.
 */
internal fun logVocabularyPlayback(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Audio,
            level = level,
            name = name,
            message = message,
            fields = fields,
        ),
    )
}
