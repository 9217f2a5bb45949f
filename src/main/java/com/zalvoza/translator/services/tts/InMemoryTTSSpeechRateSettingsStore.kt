/*
 * Keeps speech rate settings in memory, one MutableStateFlow per scope seeded from the
 * constructor, so values sees each save at once and load reads the current value directly.
 */
package com.zalvoza.translator.services.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class InMemoryTTSSpeechRateSettingsStore(
    conversation: TTSSpeechRateSetting = TTSSpeechRateSetting.Default,
    scenarioPractice: TTSSpeechRateSetting = TTSSpeechRateSetting.Default
) : TTSSpeechRateSettingsStore {
    /**
     * Only these two scopes are seeded, and nothing adds others, so flow throws
     * IllegalArgumentException for any other scope.
     */
    private val flows = mutableMapOf<TTSSpeechRateScope, MutableStateFlow<TTSSpeechRateSetting>>(
        TTSSpeechRateScope.Conversation to MutableStateFlow(conversation),
        TTSSpeechRateScope.ScenarioPractice to MutableStateFlow(scenarioPractice)
    )

    override fun values(scope: TTSSpeechRateScope): Flow<TTSSpeechRateSetting> = flow(scope)

    override suspend fun load(scope: TTSSpeechRateScope): TTSSpeechRateSetting = flow(scope).value

    override suspend fun save(scope: TTSSpeechRateScope, setting: TTSSpeechRateSetting) {
        // StateFlow skips emitting when the new setting equals the current one.
        flow(scope).value = setting
    }

    private fun flow(scope: TTSSpeechRateScope) =
        requireNotNull(flows[scope])
}
