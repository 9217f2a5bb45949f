/*
 * Ends a lifecycle observer registration when the Compose effect that returned this result is
 * disposed, by removing the given observer from the owner's lifecycle.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SettingsPermissionsDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
