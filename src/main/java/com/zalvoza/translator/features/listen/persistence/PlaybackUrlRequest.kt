/*
 * Serializable album id plus track id list; both fields are required when decoding.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaybackUrlRequest(
    val albumId: String,
    val trackIds: List<String>,
)
