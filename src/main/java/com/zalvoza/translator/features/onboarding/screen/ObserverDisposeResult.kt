/*
 * Adapts a lifecycle observer registration to Compose's DisposableEffect cleanup, so leaving
 * composition removes the observer from its lifecycle owner.
 */
package com.zalvoza.translator.features.onboarding.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
