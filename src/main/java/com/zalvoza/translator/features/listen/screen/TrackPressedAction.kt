/*
 * Adapts the view model's track handler to a (String) -> Unit callback and passes each pressed
 * track id through unchanged.
 */
package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

/** Routes track-row interaction through the ViewModel. */
internal class TrackPressedAction(
    private val viewModel: ListenViewModel,
) : (String) -> Unit {
    override fun invoke(trackId: String) {
        viewModel.onTrackPressed(trackId)
    }
}
