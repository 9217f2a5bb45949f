/*
 * What is remembered of the last playback: the play mode plus optional album and track ids.
 */
package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.features.listen.ListenPlayMode

data class ListenLastPlayedRef(
    val mode: ListenPlayMode,
    val albumId: String? = null,
    val trackId: String? = null,
)
