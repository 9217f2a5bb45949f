/*
 * A no-argument callback object that forwards each invocation to the view model's play/pause
 * toggle handler.
 */
package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

internal class PlayerToggleAction(
    private val viewModel: ListenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayerTogglePressed()
    }
}
