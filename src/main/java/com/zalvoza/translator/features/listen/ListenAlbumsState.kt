/*
 * Models the album list screen as exactly one of four states, with only Loaded holding albums and
 * paging flags.
 */
package com.zalvoza.translator.features.listen

/**
 * 专辑列表的加载状态：
 * - [Skeleton]：首次加载中；
 * - [Loaded]：已得到结果（[isLoadingMore] 表示翻页加载中）；
 * - [EmptyByFilter]：筛选无结果；
 * - [LoadFailed]：加载失败。
 */
sealed interface ListenAlbumsState {
    data object Skeleton : ListenAlbumsState

    /**
     * Both flags sit beside the albums, so a next-page load can be marked without dropping the
     * list already shown.
     */
    data class Loaded(
        val albums: List<ListenAlbum>,
        /** 是否还有下一页。 */
        val hasMore: Boolean,
        val isLoadingMore: Boolean,
    ) : ListenAlbumsState

    data object EmptyByFilter : ListenAlbumsState

    data object LoadFailed : ListenAlbumsState
}
