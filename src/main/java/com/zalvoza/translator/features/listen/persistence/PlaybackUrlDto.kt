/*
 * Serializable track playback link whose fields all default to null, so absent keys still decode.
 */
package com.zalvoza.translator.features.listen.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaybackUrlDto(
    val trackId: String? = null,
    val playableUrl: String? = null,
    val audioFormat: String? = null,
    val expiresAt: String? = null,
)
