/*
 * Keeps the auto-prompt flag in memory only, in a StateFlow that starts at the constructor value
 * on each new instance.
 */
package com.zalvoza.translator.services.audio.volume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryMediaVolumePromptSettingStore(
    initialAutoPromptEnabled: Boolean = true,
) : MediaVolumePromptSettingStoring {
    private val mutableAutoPromptEnabled = MutableStateFlow(initialAutoPromptEnabled)

    override val autoPromptEnabled: Flow<Boolean> = mutableAutoPromptEnabled.asStateFlow()

    /**
     * Setting the value it already holds emits nothing, because StateFlow drops equal values.
     */
    override suspend fun setAutoPromptEnabled(enabled: Boolean) {
        mutableAutoPromptEnabled.value = enabled
    }
}
