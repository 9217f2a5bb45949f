/*
 * Cleanup for a disposable effect that unregisters the volume observer from the app context's
 * content resolver, so it stops refreshing the states.
 */
package com.zalvoza.translator.features.settings.screen

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * 离开页面时注销系统音量监听。
 */
class VolumeObserverDisposable(
    private val appContext: Context,
    private val observer: VolumeContentObserver,
) : DisposableEffectResult {
    override fun dispose() {
        appContext.contentResolver.unregisterContentObserver(observer)
    }
}
