package com.zalvoza.translator.services.audio.volume

import kotlinx.coroutines.flow.StateFlow

interface MediaVolumePromptPresenting {
    /**
     * Null means no dialog, and autoPromptEnabled is null until the stored setting is read. As
     * StateFlows, all of these always hold a current value.
     */
    val dialogState: StateFlow<MediaVolumePromptDialogState?>
    val promptPending: StateFlow<Boolean>
    val autoPromptEnabled: StateFlow<Boolean?>
    val readyConnectionAssessed: StateFlow<Boolean>

    fun setAutoPromptEnabled(enabled: Boolean)
    fun onSettingsVisibilityChanged(isVisible: Boolean)
    fun confirmGoToVolumeSettings()
    fun dismiss()
}
