/*
 * Abstracts loading the raw bytes at a URL, so callers can swap loaders.
 */
package com.zalvoza.translator.services.jieli.ota

interface JieliOtaDataLoading {
    suspend fun loadData(url: String): ByteArray
}
