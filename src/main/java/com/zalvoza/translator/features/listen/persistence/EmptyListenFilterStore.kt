/*
 * Filter store that keeps nothing: load always returns an empty list and save drops its entries.
 */
package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.features.listen.SavedListenFilterEntry

object EmptyListenFilterStore : ListenFilterStore {

    override fun load(): List<SavedListenFilterEntry> = emptyList()

    override fun save(entries: List<SavedListenFilterEntry>) = Unit
}
