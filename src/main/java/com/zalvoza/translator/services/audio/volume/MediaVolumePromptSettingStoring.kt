/*
 * Persists the automatic prompt switch. The presenter collects the flow and writes through the
 * suspend setter.
 */
package com.zalvoza.translator.services.audio.volume

import kotlinx.coroutines.flow.Flow

interface MediaVolumePromptSettingStoring {
    val autoPromptEnabled: Flow<Boolean>
    suspend fun setAutoPromptEnabled(enabled: Boolean)
}
