/*
 * Requests an album's tracks with the fixed value 100, and reads the cursor held in a shared Ref
 * without ever advancing it.
 */
package com.zalvoza.translator.features.listen

import kotlin.jvm.internal.Ref

internal suspend fun loadAlbumTracksPage(
    model: ListenViewModel,
    albumId: String,
    cursor: Ref.ObjectRef<String?>,
): List<ListenTrack> =
    model.repository.albumTracks(
        albumId,
        cursor.element,
        100,
    )
