package com.zalvoza.translator.features.listen

/** One playable item of an album: the content id and its display title. */
data class ListenTrack(
    val id: String,
    val title: String,
)
