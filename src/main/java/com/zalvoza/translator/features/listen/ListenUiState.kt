/*
 * Holds the whole listen screen state as one immutable value that is replaced by copy: filters and
 * draft, loading states for dimensions and albums, refresh progress, connection, current track and
 * detail.
 */
package com.zalvoza.translator.features.listen

data class ListenUiState(
    val filter: ListenFilterSelection = ListenFilterSelection(),
    val savedFilterEntries: List<SavedListenFilterEntry> = emptyList(),
    val filterDimensionsState: ListenFilterDimensionsState = ListenFilterDimensionsState.Loading,
    val albumsState: ListenAlbumsState = ListenAlbumsState.Skeleton,
    val isRefreshing: Boolean = false,
    val refreshSuccessCount: Int = 0,
    val isFilterSheetVisible: Boolean = false,
    val draftFilter: ListenFilterSelection? = null,
    val isDeviceConnected: Boolean = true,
    val currentTrackId: String? = null,
    val detailState: ListenDetailState? = null,
) {
    /**
     * Gives an empty list for any state other than Loaded.
     */
    val filterDimensions: List<ListenFilterDimension>
        get() = (filterDimensionsState as? ListenFilterDimensionsState.Loaded)?.dimensions.orEmpty()

    /**
     * True only for LoadFailed, and false while still Loading.
     */
    val isFilterDimensionsLoadFailed: Boolean
        get() = filterDimensionsState == ListenFilterDimensionsState.LoadFailed
}
