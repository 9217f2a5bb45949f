package com.zalvoza.translator.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger

/**
 * Each file name backs its own preferences store on disk. Renaming one starts from an empty store
 * and leaves the earlier values unread.
 */
private const val onboardingCompletionDataStoreFileName = "onboarding-completion.preferences_pb"
private const val privacyConsentDataStoreFileName = "privacy-consent.preferences_pb"
private const val translationLanguageDataStoreFileName = "translation-language-settings.preferences_pb"
private const val ttsSpeechRateDataStoreFileName = "tts-speech-rate-settings.preferences_pb"

/**
 * This delegate keeps one DataStore per process for this file. DataStore fails if a second active
 * instance opens the same file.
 */
private val Context.onboardingCompletionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = onboardingCompletionDataStoreFileName,
)

/**
 * This store is public so code outside this file reads and writes consent through this single
 * instance.
 */
val Context.privacyConsentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = privacyConsentDataStoreFileName,
)

private val Context.translationLanguageDataStore: DataStore<Preferences> by preferencesDataStore(
    name = translationLanguageDataStoreFileName,
)

private val Context.ttsSpeechRateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = ttsSpeechRateDataStoreFileName,
)

/**
 * Events are logged at Info level unless a level is passed.
 */
private fun logVocabularyComposition(
    level: AppLogLevel = AppLogLevel.Info,
    name: String,
    message: String,
    fields: List<AppLogField> = emptyList(),
) {
    AppLogger.shared.log(
        AppLogEvent(
            domain = AppLogDomain.Network,
            level = level,
            name = name,
            message = message,
            fields = fields,
        ),
    )
}
