package com.zalvoza.translator.features.listen

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zalvoza.translator.features.listen.components.ListenFilterSheet
import com.zalvoza.translator.features.listen.screen.ListenAlbumDetailScreen
import com.zalvoza.translator.features.listen.screen.ListenHomeScreen

/**
 * Listen root: the album detail while one is open, otherwise the home grid, with the filter sheet
 * over the home grid while it is open.
 */
@Composable
fun ListenRootView(viewModel: ListenViewModel, onClose: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // Kept here rather than in the home screen, so the grid keeps its scroll position while a
    // detail is open.
    val albumGridState = rememberLazyGridState()
    LaunchedEffect(viewModel) { viewModel.onListenEntered() }

    if (state.detailState != null) {
        ListenAlbumDetailScreen(viewModel = viewModel, state = state, onBack = viewModel::onAlbumClosed)
        return
    }
    ListenHomeScreen(viewModel = viewModel, state = state, albumGridState = albumGridState, onBack = onClose)
    val draft = state.draftFilter
    if (state.isFilterSheetVisible && draft != null) {
        ListenFilterSheet(
            dimensionsState = state.filterDimensionsState,
            draft = draft,
            onTagSelected = viewModel::onTagSelected,
            onRetryDimensions = viewModel::onRetryFilterDimensions,
            onConfirm = viewModel::onConfirmFilterSheet,
            onDismiss = viewModel::onCloseFilterSheet,
        )
    }
}
