/*
 * Contract for turning a track id and remote URL into a local audio file, with lookup and
 * invalidation of the cached copy.
 */
package com.zalvoza.translator.features.listen.audio

import java.io.File

interface ListenAudioMaterializing {
    fun cachedFile(trackId: String): File?

    suspend fun materialize(trackId: String, remoteUrl: String): File

    fun invalidate(trackId: String)
}
