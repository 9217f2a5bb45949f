package com.zalvoza.translator.features.listen

/** 内容库数据源面。 */
interface ListenContentRepository {
    /** 拉筛选维度 */
    suspend fun filterDimensions(): List<ListenFilterDimension>

    /** 按筛选分页查询专辑；[cursor] 为 null 取首页。 */
    suspend fun queryAlbums(
        filter: ListenFilterSelection,
        cursor: String?,
        limit: Int,
    ): List<ListenAlbum>

    /** 专辑详情 */
    suspend fun albumDetail(albumId: String): ListenAlbum?

    /** 专辑分集目录，[cursor] 为 null 取首页。 */
    suspend fun albumTracks(
        albumId: String,
        cursor: String?,
        limit: Int,
    ): List<ListenTrack>

    /** 拉取单集播放源 */
    suspend fun playbackUrl(
        albumId: String,
        trackId: String,
    ): ListenPlaybackSource
}
