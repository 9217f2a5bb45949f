package com.zalvoza.translator.app

import androidx.compose.ui.input.pointer.PointerInputScope

internal class JieliConnectionLoadingPointerTracker {
    // Consumes every pointer event so touches do not reach content behind the overlay.
    suspend fun track(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            // Never exits by itself; it ends only when the pointer input coroutine is cancelled.
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { change ->
                    change.consume()
                }
            }
        }
    }
}
