/*
 * Tracks cursor paging for any item type: each fetched page passes through accept, which checks it
 * against ids seen since the last reset, then records them and moves the cursor to the last id.
 */
package com.zalvoza.translator.features.listen

/**
 * 通用游标分页——专辑列表、分集目录共用：
 * - [accept] 接纳新页：须无已见 id、且新页头/尾 id 不等于请求 cursor，校验通过才记账；
 *   hasMore 取页长够不够 [limit]。
 */
class ListenCursorPaging<T>(
    private val limit: Int,
    private val idOf: (T) -> String,
) {
    /** 传给下一次 fetch 的游标（上页末条 id）；首次为 null。 */
    var cursor: String? = null
        private set

    private val seenIds: MutableSet<String> = mutableSetOf()

    /** 接纳新页；含重复 id 或游标回退的页直接拒绝。 */
    fun accept(
        items: List<T>,
        requestedCursor: String?,
    ): ListenPageResult<T> {
        if (items.isEmpty()) return ListenPageResult(emptyList(), hasMore = false, duplicated = false)
        val ids = items.map(idOf)
        // Rejected when any id repeats, or when the page starts or ends with the cursor it was
        // requested with.
        val rejected = ids.any { it in seenIds } ||
            (requestedCursor != null && (ids.first() == requestedCursor || ids.last() == requestedCursor))
        if (rejected) return ListenPageResult(emptyList(), hasMore = false, duplicated = true)
        seenIds += ids
        cursor = ids.last()
        // A full page of 21 albums reports hasMore; 20 reports none left.
        return ListenPageResult(items, hasMore = items.size >= limit, duplicated = false)
    }

    /** 重置：从头分页。 */
    fun reset() {
        seenIds.clear()
        cursor = null
    }

    companion object {
        /** 专辑页默认 21 条 */
        const val AlbumPageLimit: Int = 21

        /** 分集页默认 100 条 */
        const val TrackPageLimit: Int = 100
    }
}
