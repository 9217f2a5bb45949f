/*
 * A no-argument callback object that forwards each invocation to the view model's player-previous
 * handler.
 */
package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

internal class PlayerPreviousAction(
    private val viewModel: ListenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayerPreviousPressed()
    }
}
