package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

/** Forwards the play-all press to the ViewModel. */
internal class PlayAllPressedAction(
    private val viewModel: ListenViewModel,
) : () -> Unit {
    /**
     * Has no parameters, so it can serve directly as a zero-argument click callback.
     */
    override fun invoke() {
        viewModel.onPlayAllPressed()
    }
}
