/*
 * Loads the stored speech rate setting for the Conversation scope by delegating to the store's
 * load.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.tts.DataStoreTTSSpeechRateSettingsStore
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting

suspend fun DataStoreTTSSpeechRateSettingsStore.loadConversationSpeechRateSetting(): TTSSpeechRateSetting =
    load(TTSSpeechRateScope.Conversation)
