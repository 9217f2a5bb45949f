/*
 * Holds a decoded dictionary entry together with a raw JSON string.
 */
package com.zalvoza.translator.features.vocabularybook

data class VocabularyFetchedEntry(
    val entry: VocabularyEcdictEntry,
    val rawJson: String,
)
