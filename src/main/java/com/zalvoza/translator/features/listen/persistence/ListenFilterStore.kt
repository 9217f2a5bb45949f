/*
 * Synchronous contract that loads and saves the saved listen filter entries as one whole list.
 */
package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.features.listen.SavedListenFilterEntry

interface ListenFilterStore {
    fun load(): List<SavedListenFilterEntry>

    fun save(entries: List<SavedListenFilterEntry>)
}
