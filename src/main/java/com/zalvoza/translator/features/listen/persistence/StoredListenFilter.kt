package com.zalvoza.translator.features.listen.persistence

import com.zalvoza.translator.features.listen.SavedListenFilterEntry
import kotlinx.serialization.Serializable

/**
 * Persisted shape of the user's saved Listen filter entries plus the
 * currently-selected value for each key in [selected].
 */
@Serializable
internal data class StoredListenFilter(
    val entries: List<SavedListenFilterEntry> = emptyList(),
    val selected: Map<String, String> = emptyMap(),
)
