/*
 * Serializable wrapper for a track list, where a missing items field decodes as an empty list.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class TracksData(
    val items: List<TrackDto> = emptyList(),
)
