package com.zalvoza.translator.features.textbooks

import kotlinx.serialization.Serializable

/**
 * Defaults let stored JSON lacking any field still decode; labels stay null when unknown.
 */
@Serializable
/** Persisted textbook selection plus display labels. */
data class SavedTextbookFilter(
    val filter: TextbookFilter = TextbookFilter(),
    val gradeName: String? = null,
    val editionName: String? = null,
)
