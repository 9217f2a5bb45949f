/*
 * Load always yields null, so callers never restore a last-played item; both writes do nothing.
 */
package com.zalvoza.translator.features.listen.persistence

/** 无持久化实现。 */
object EmptyListenLastPlayedStore : ListenLastPlayedStore {
    override suspend fun save(ref: ListenLastPlayedRef) = Unit

    override suspend fun clearPlayback() = Unit

    override suspend fun load(): ListenLastPlayedRef? = null
}
