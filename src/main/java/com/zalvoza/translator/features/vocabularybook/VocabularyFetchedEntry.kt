package com.zalvoza.translator.features.vocabularybook

/**
 * Pairs a parsed entry with its raw JSON text.
 */
internal data class VocabularyFetchedEntry(
    val entry: VocabularyEcdictEntry,
    val rawJson: String,
)
