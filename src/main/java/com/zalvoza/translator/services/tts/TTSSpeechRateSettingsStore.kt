/*
 * Declares per-scope storage for speech rate settings, with an observable stream, a one-off
 * suspending read and a suspending write.
 */
package com.zalvoza.translator.services.tts

import kotlinx.coroutines.flow.Flow

interface TTSSpeechRateSettingsStore {
    fun values(scope: TTSSpeechRateScope): Flow<TTSSpeechRateSetting>
    suspend fun load(scope: TTSSpeechRateScope): TTSSpeechRateSetting
    suspend fun save(scope: TTSSpeechRateScope, setting: TTSSpeechRateSetting)
}
