/*
 * Holds Compose-observable pending state for a feature guide. Only the first onHandled call while
 * pending runs markShown.
 */
package com.zalvoza.translator.features.featureguide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FeatureGuideController(
    hasBeenShown: Boolean,
    private val markShown: () -> Unit,
) {
    var isPending by mutableStateOf(!hasBeenShown)
        private set

    fun onHandled() {
        if (!isPending) return
        markShown()
        isPending = false
    }
}
