/*
 * Keeps the shared maximum and current volume states in step with the system: any settings change
 * it is told of, whatever its selfChange value, reruns refreshVolume on the handler given at
 * construction.
 */
package com.zalvoza.translator.features.settings.screen

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import androidx.compose.runtime.MutableIntState

/**
 * 系统设置变化时重新读取音量，刷新页面上的音量状态。
 */
class VolumeContentObserver(
    private val audioManager: AudioManager,
    private val maximumVolume: MutableIntState,
    private val currentVolume: MutableIntState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        refreshVolume(audioManager, maximumVolume, currentVolume)
    }
}
