/*
 * Suspending contract for loading, saving and clearing the remembered last-played playback
 * reference.
 */
package com.zalvoza.translator.features.listen.persistence

interface ListenLastPlayedStore {
    suspend fun load(): ListenLastPlayedRef?

    suspend fun save(ref: ListenLastPlayedRef)

    suspend fun clearPlayback()
}
