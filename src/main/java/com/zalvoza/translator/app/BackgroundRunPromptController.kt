/*
 * Decides whether the background-run prompt is pending. Finishing onboarding raises it unless it
 * was already shown, showing it records that fact once through markShown, and handling it lowers
 * it.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BackgroundRunPromptController(
    private var hasBeenShown: Boolean,
    private val markShown: () -> Unit,
) {
    var isPending by mutableStateOf(false)
        private set

    fun onOnboardingCompleted() {
        if (!hasBeenShown) {
            isPending = true
        }
    }

    fun onPromptShown() {
        // Only the first display while pending is recorded, so markShown runs at most once per
        // instance.
        if (isPending && !hasBeenShown) {
            hasBeenShown = true
            markShown()
        }
    }

    fun onPromptHandled() {
        isPending = false
    }
}
