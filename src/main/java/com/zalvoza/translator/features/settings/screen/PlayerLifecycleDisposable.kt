/*
 * Cleanup returned from a disposable effect: on disposal it first detaches the lifecycle observer
 * from the owner's lifecycle, then releases the adjustment tone player.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 离开页面时移除生命周期监听并释放调节提示音播放器。
 */
class PlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val adjustTonePlayer: VolumeAdjustTonePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle callbacks before the player is released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        adjustTonePlayer.release()
    }
}
