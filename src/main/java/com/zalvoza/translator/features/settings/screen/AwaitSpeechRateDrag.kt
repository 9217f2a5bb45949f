/*
 * Waits for a pointer press and calls onInteractionStarted. It then passes the press's x position,
 * and each later drag position of that same pointer, to updateFromX along with the width, tick
 * bounds and setting state. Drag changes are consumed as they are handled.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting

internal suspend fun AwaitPointerEventScope.awaitSpeechRateDrag(
    onInteractionStarted: () -> Unit,
    widthPx: MutableIntState,
    minTick: Int,
    maxTick: Int,
    currentSetting: State<TTSSpeechRateSetting>,
    currentOnSettingChange: State<(TTSSpeechRateSetting) -> Unit>
) {
    val down = awaitFirstDown()
    // Runs after the press is detected but before the first position update, so the start callback
    // always comes before any setting change.
    onInteractionStarted()
    updateFromX(
        widthPx = widthPx,
        minTick = minTick,
        maxTick = maxTick,
        currentSetting = currentSetting,
        currentOnSettingChange = currentOnSettingChange,
        x = down.position.x
    )
    // drag follows only down.id until that pointer lifts or is cancelled, so other fingers do not
    // move the rate.
    drag(down.id) {
        updateFromX(
            widthPx = widthPx,
            minTick = minTick,
            maxTick = maxTick,
            currentSetting = currentSetting,
            currentOnSettingChange = currentOnSettingChange,
            x = it.position.x
        )
        it.consume()
    }
}
