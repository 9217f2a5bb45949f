/*
 * Keeps the last play mode and album/track pair in a Preferences DataStore and reads them back as
 * a ListenLastPlayedRef. All keys share one prefix. Each save writes a schema number, and load
 * rejects data without a matching number. Read and write failures are caught, so load returns null
 * and save or clearPlayback leave data unchanged.
 */
package com.zalvoza.translator.features.listen.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zalvoza.translator.features.listen.ListenPlayMode
import kotlinx.coroutines.flow.first

class ListenDataStoreLastPlayedStore(
    private val dataStore: DataStore<Preferences>,
    key: String = DefaultKey,
) : ListenLastPlayedStore {
    /**
     * Prefixing each key with the constructor's key string lets two stores with different prefixes
     * share one DataStore without collisions.
     */
    private val modeKey = stringPreferencesKey("$key-mode")
    private val albumKey = stringPreferencesKey("$key-album")
    private val trackKey = stringPreferencesKey("$key-track")
    private val schemaKey = intPreferencesKey("$key-schema")
    private val albumTitleKey = stringPreferencesKey("$key-album-title")

    override suspend fun load(): ListenLastPlayedRef? {
        // A failed read counts as an empty store, and a missing schema entry counts as 0, which
        // never equals SchemaVersion 1.
        val preferences = runCatching { dataStore.data.first() }.getOrNull() ?: return null
        // Data written under another schema version is ignored.
        if ((preferences[schemaKey] ?: 0) != SchemaVersion) return null

        val rawMode = preferences[modeKey]
        val rawAlbumId = preferences[albumKey]
        val rawTrackId = preferences[trackKey]
        // After clearPlayback only the mode remains, so load still returns a ref, with both ids
        // null.
        if (rawMode == null && rawAlbumId == null && rawTrackId == null) return null

        // A missing or unknown mode string, such as "loop", falls back to Sequential.
        val mode = rawMode?.let(::modeFromStorageValue) ?: ListenPlayMode.Sequential
        // An empty stored id reads back as null.
        val albumId = rawAlbumId?.takeIf { it.isNotEmpty() }
        val trackId = rawTrackId?.takeIf { it.isNotEmpty() }
        return ListenLastPlayedRef(
            mode = mode,
            albumId = albumId,
            trackId = trackId,
        )
    }

    override suspend fun save(ref: ListenLastPlayedRef) {
        runCatching {
            dataStore.edit { preferences ->
                preferences[modeKey] = ref.mode.getStorageValue()
                preferences.remove(albumTitleKey)
                // Ids are stored only as a pair: saving albumId "a1" with a null trackId removes
                // both keys.
                if (ref.albumId == null || ref.trackId == null) {
                    preferences.remove(albumKey)
                    preferences.remove(trackKey)
                } else {
                    preferences[albumKey] = ref.albumId
                    preferences[trackKey] = ref.trackId
                }
                // The schema stamp is written in the same edit, so any committed save carries it.
                preferences[schemaKey] = SchemaVersion
            }
        }
    }

    /**
     * The mode and schema entries are kept, so a later load still restores the play mode.
     */
    override suspend fun clearPlayback() {
        runCatching {
            dataStore.edit { preferences ->
                preferences.remove(albumKey)
                preferences.remove(trackKey)
                preferences.remove(albumTitleKey)
            }
        }
    }

    companion object {
        const val DefaultKey = "listen-last-played"
        const val SchemaVersion = 1

        /**
         * These strings must match modeFromStorageValue; renaming one makes stored values of that
         * mode load as Sequential.
         */
        private fun ListenPlayMode.getStorageValue(): String =
            when (this) {
                ListenPlayMode.Sequential -> "sequential"
                ListenPlayMode.Shuffle -> "shuffle"
                ListenPlayMode.SingleRepeat -> "single-repeat"
                ListenPlayMode.AlbumRepeat -> "album-repeat"
            }

        private fun modeFromStorageValue(value: String): ListenPlayMode? =
            when (value) {
                "sequential" -> ListenPlayMode.Sequential
                "single-repeat" -> ListenPlayMode.SingleRepeat
                "album-repeat" -> ListenPlayMode.AlbumRepeat
                "shuffle" -> ListenPlayMode.Shuffle
                else -> null
            }
    }
}
