/*
 * Stores the textbook filter selection as JSON under one SharedPreferences key. load returns a
 * default SavedTextbookFilter when nothing is stored or decoding fails, and save overwrites the
 * stored string.
 */
package com.zalvoza.translator.features.textbooks

import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SharedPreferencesTextbookFilterStore(
    private val preferences: SharedPreferences,
) : TextbookFilterStore {
    /**
     * Unknown keys are ignored, so stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): SavedTextbookFilter = runCatching {
        preferences.getString(Key, null)?.let { json.decodeFromString<SavedTextbookFilter>(it) }
            ?: SavedTextbookFilter()
    }.getOrDefault(SavedTextbookFilter())

    /**
     * apply writes to disk in the background, while reads in the same process see the new value at
     * once.
     */
    override fun save(selection: SavedTextbookFilter) {
        preferences.edit()
            .putString(Key, json.encodeToString(selection))
            .apply()
    }

    private companion object {
        const val Key = "textbook-list-filter-v1"
    }
}
