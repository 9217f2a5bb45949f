/*
 * Gets a manifest by loading the bytes at the URL, turning them into a string and decoding that
 * with the shared manifest decoder.
 */
package com.zalvoza.translator.services.jieli.ota

class JieliOtaManifestFetcher(
    private val dataLoader: JieliOtaDataLoading = OkHttpJieliOtaDataLoader()
) : JieliOtaManifestFetching {
    override suspend fun fetchManifest(url: String): JieliOtaManifest =
        JieliOtaManifestJson.decode(String(dataLoader.loadData(url)))
}
