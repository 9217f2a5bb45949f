/*
 * Loads a speech rate setting by delegating to the store's load with a fixed scope argument.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting

suspend fun DataStoreTTSSpeechRateSettingsStore.loadVocabularySpeechRateSetting(): TTSSpeechRateSetting =
    load(TTSSpeechRateScope.Conversation)
