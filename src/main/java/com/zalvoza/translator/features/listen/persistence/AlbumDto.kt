package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

/** Album fields of the list and detail answers; every field has a default. */
@Serializable
internal data class AlbumDto(
    val contentId: String? = null,
    val albumId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val coverUrl: String? = null,
    val trackCount: Int? = null,
    val ageTagName: String? = null,
    val categoryTagName: String? = null,
)
