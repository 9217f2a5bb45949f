/*
 * A no-argument callback object that forwards each invocation to the view model's player-next
 * handler.
 */
package com.zalvoza.translator.features.listen.screen

import com.zalvoza.translator.features.listen.ListenViewModel

internal class PlayerNextAction(
    private val viewModel: ListenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onPlayerNextPressed()
    }
}
