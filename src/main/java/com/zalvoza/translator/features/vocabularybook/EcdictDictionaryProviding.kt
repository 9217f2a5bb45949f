/*
 * Contract that resolves a single token into a VocabularyFetchedEntry.
 */
package com.zalvoza.translator.features.vocabularybook

/** Fetches a dictionary entry for a token. */
interface EcdictDictionaryProviding {
    @Throws(
        EcdictDictionaryProviderError.HttpStatus::class,
        EcdictDictionaryProviderError.Unavailable::class,
        EcdictDictionaryProviderError.UnsupportedToken::class
    )
    suspend fun fetchEntry(token: String): VocabularyFetchedEntry
}
