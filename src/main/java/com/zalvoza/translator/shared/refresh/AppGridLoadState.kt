/*
 * Holds a grid's refresh and paging flags and decides when another page may load.
 */
package com.zalvoza.translator.shared.refresh

data class AppGridLoadState(
    val isRefreshing: Boolean,
    val isLoadingMore: Boolean,
    val hasMore: Boolean,
    val error: String? = null,
) {
    val isBusy: Boolean
        get() = isRefreshing || isLoadingMore

    /**
     * Any error blocks paging until it is cleared.
     */
    fun canLoadMore(itemCount: Int, requestInFlight: Boolean): Boolean =
        itemCount > 0 && hasMore && error == null && !isBusy && !requestInFlight
}
