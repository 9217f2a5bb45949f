/*
 * Suspending contract that returns raw dictionary bytes for a URL string.
 */
package com.zalvoza.translator.features.vocabularybook

/** Downloads dictionary data. */
interface EcdictDictionaryDataLoading {
    suspend fun loadData(url: String): ByteArray
}
