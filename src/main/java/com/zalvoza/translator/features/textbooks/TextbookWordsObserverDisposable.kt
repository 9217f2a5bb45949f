/*
 * Compose disposal result that tears down a word screen's lifecycle hookup by detaching the
 * observer, then closing the shared words state.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TextbookWordsObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val state: TextbookWordsState,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so that no lifecycle event reaches the state after it
        // closes.
        lifecycleOwner.lifecycle.removeObserver(observer)
        state.close()
    }
}
