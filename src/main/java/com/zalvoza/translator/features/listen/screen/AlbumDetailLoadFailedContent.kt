package com.zalvoza.translator.features.listen.screen

import androidx.compose.runtime.Composable
import com.zalvoza.translator.features.listen.ListenViewModel
import com.zalvoza.translator.features.listen.components.ListenLoadFailedState

/** Shows the load-failed state with a retry that reloads the album detail. */
internal class AlbumDetailLoadFailedContent(
    private val viewModel: ListenViewModel,
) {
    @Composable
    operator fun invoke() {
        // The bound reference captures this ViewModel, so every retry press reaches the same
        // instance.
        ListenLoadFailedState(viewModel::onAlbumDetailRetry)
    }
}
