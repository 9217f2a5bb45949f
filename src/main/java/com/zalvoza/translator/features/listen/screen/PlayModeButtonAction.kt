/*
 * A no-argument callback object that forwards each invocation to the view model's play-mode button
 * handler.
 */
package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

internal class PlayModeButtonAction(
    private val viewModel: ListenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayModeButtonPressed()
    }
}
