/*
 * Loads the saved text-to-speech speech rate for the conversation scope, suspending while the
 * settings store reads it.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting

internal suspend fun loadConversationSpeechRateSetting(
    ttsSpeechRateSettingsStore: DataStoreTTSSpeechRateSettingsStore,
): TTSSpeechRateSetting =
    ttsSpeechRateSettingsStore.load(TTSSpeechRateScope.Conversation)
