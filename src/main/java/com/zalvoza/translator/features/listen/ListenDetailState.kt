/*
 * Models the album detail screen; every state carries the album, so it stays available while
 * tracks load and after a failure.
 */
package com.zalvoza.translator.features.listen

/**
 * 专辑详情页状态：
 * - [Skeleton]：首次拉分集中；
 * - [Loaded]：分集就绪（可能为空）；
 * - [LoadFailed]：加载失败。
 */
sealed interface ListenDetailState {
    val album: ListenAlbum

    data class Skeleton(override val album: ListenAlbum) : ListenDetailState
    data class Loaded(override val album: ListenAlbum, val tracks: List<ListenTrack>) : ListenDetailState
    data class LoadFailed(override val album: ListenAlbum) : ListenDetailState
}
