/*
 * Fetches albums that match the selection from the repository at the given cursor, passing the
 * fixed value 21 on each request.
 */
package com.zalvoza.translator.features.listen

internal suspend fun loadAlbumItems(
    model: ListenViewModel,
    selection: ListenFilterSelection,
    cursor: String?,
): List<ListenAlbum> =
    model.repository
        .queryAlbums(
            selection,
            cursor,
            21,
        )
