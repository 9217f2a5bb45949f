package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

/** Subset of track fields we need. */
@Serializable
internal data class TrackDto(
    val contentId: String? = null,
    val title: String? = null,
)
