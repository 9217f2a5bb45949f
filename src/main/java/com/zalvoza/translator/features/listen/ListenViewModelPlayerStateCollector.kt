/*
 * For each player state emission, stores the track id in the UI state, then passes the state to
 * onPlaybackStateChanged and then to persistLastPlayed, in that order.
 */
package com.zalvoza.translator.features.listen

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ListenViewModelPlayerStateCollector(
    private val viewModel: ListenViewModel,
) : FlowCollector<ListenPlayerUiState> {
    override suspend fun emit(value: ListenPlayerUiState) {
        val track = value.track
        // A null track clears currentTrackId.
        viewModel._state.update { it.copy(currentTrackId = track?.id) }
        viewModel.onPlaybackStateChanged(value)
        viewModel.persistLastPlayed(value)
    }
}
