package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

/** A page of albums; a missing items field decodes as an empty list. */
@Serializable
internal data class AlbumsData(
    val items: List<AlbumDto> = emptyList(),
)
