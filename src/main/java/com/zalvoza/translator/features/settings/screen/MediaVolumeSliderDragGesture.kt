/*
 * Turns one press and the drag that follows it into volume updates: the press point's x, then each
 * moved position's x, goes to updateVolumeFromX with the same width, maximum and latest-state
 * holders.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * 按下及拖动滑块时，按触点横坐标更新音量。
 */
private class MediaVolumeSliderDragGesture(
    private val maximumVolume: Int,
    private val widthPx: MutableIntState,
    private val latestVolume: State<Int>,
    private val latestOnVolumeChange: State<(Int) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.handleGesture() {
        // Suspends until a pointer goes down, so a plain tap sets the volume even without any
        // movement.
        val down = awaitFirstDown()
        updateVolumeFromX(
            maximumVolume,
            widthPx,
            latestVolume,
            latestOnVolumeChange,
            down.position.x,
        )
        // drag follows only this pointer id and returns once it is lifted or cancelled.
        drag(down.id) { change: PointerInputChange ->
            updateVolumeFromX(
                maximumVolume,
                widthPx,
                latestVolume,
                latestOnVolumeChange,
                change.position.x,
            )
            // Consuming each move keeps other pointer handlers from acting on the same drag.
            change.consume()
        }
    }
}
