/*
 * Copies each device-connection value into the view model's state, and stops playback with the
 * Disconnected reason whenever the value is false.
 */
package com.zalvoza.translator.features.listen

import com.zalvoza.translator.features.listen.reporting.ListenPlaybackStopReason
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ListenViewModelConnectionCollector(
    private val viewModel: ListenViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Runs on every emission, whether the value is true or false.
        viewModel._state.update { it.copy(isDeviceConnected = value) }
        // Playback cannot continue once the device is gone.
        if (!value) {
            viewModel.playback.stop(ListenPlaybackStopReason.Disconnected)
        }
    }
}
