/*
 * Tracks the prompt kinds waiting to be shown in Compose state, and picks the one with the lowest
 * enum ordinal as the single prompt allowed on screen.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppPromptCoordinator {
    private var pendingKinds by mutableStateOf(emptySet<AppPromptKind>())

    /**
     * The lowest ordinal wins. With Ota and MediaVolume both pending, Ota is top, and the result
     * is null when nothing is pending.
     */
    val top: AppPromptKind?
        get() = pendingKinds.minByOrNull(AppPromptKind::ordinal)

    fun setPending(kind: AppPromptKind, isPending: Boolean) {
        val nextKinds = if (isPending) {
            pendingKinds + kind
        } else {
            pendingKinds - kind
        }

        if (nextKinds != pendingKinds) {
            pendingKinds = nextKinds
        }
    }

    fun isTop(kind: AppPromptKind): Boolean {
        return top == kind
    }
}
