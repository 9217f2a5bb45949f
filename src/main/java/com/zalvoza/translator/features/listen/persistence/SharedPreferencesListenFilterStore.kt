/*
 * Stores a list of saved filter entries as one JSON string under a fixed preferences key and reads
 * it back. Loading ignores unknown JSON keys and turns a missing value or any decoding failure
 * into an empty list.
 */
package com.zalvoza.translator.features.listen.persistence

import android.content.SharedPreferences
import com.zalvoza.translator.features.listen.SavedListenFilterEntry
import kotlinx.serialization.json.Json

class SharedPreferencesListenFilterStore(
    private val preferences: SharedPreferences,
) : ListenFilterStore {
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): List<SavedListenFilterEntry> {
        // runCatching covers both the read and the decode, so corrupt stored JSON yields an empty
        // list instead of an exception.
        return runCatching {
            val stored = preferences.getString(Key, null) ?: return emptyList()
            val storedFilter = json.decodeFromString(StoredListenFilter.serializer(), stored)
            // Older saves only carry the selected map, so build entries from it when none are stored.
            storedFilter.entries.ifEmpty {
                // Each selected pair becomes one entry, with its key as dimensionId and its value
                // as tagId.
                storedFilter.selected.map { (genreId, viewMode) ->
                    SavedListenFilterEntry(dimensionId = genreId, tagId = viewMode)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * apply() commits the edit asynchronously and reports no failure to the caller.
     */
    override fun save(entries: List<SavedListenFilterEntry>) {
        preferences.edit()
            .putString(
                Key,
                json.encodeToString(
                    StoredListenFilter.serializer(),
                    StoredListenFilter(entries = entries),
                ),
            )
            .apply()
    }

    private companion object {
        const val Key = "listen-filter-v1"
    }
}
