/*
 * Enumerates two scopes, each carrying its own distinct preferencesKey string, which is visible
 * only inside this module.
 */
package com.zalvoza.translator.services.tts

enum class TTSSpeechRateScope(internal val preferencesKey: String) {
    Conversation("tts-speech-rate-conversation"),
    ScenarioPractice("tts-speech-rate-scenario-practice")
}
