/*
 * Fetches the upgrade config by loading raw bytes from the URL through the injectable loader,
 * which defaults to OkHttp. It then decodes them as UTF-8 JSON.
 */
package com.zalvoza.translator.services.jieli.ota

class JieliSoftwareUpgradeConfigFetcher(
    private val dataLoader: JieliOtaDataLoading = OkHttpJieliOtaDataLoader(),
) : JieliSoftwareUpgradeConfigFetching {
    override suspend fun fetchConfig(url: String): JieliSoftwareUpgradeConfig {
        val payload = dataLoader.loadData(url)
        return JieliSoftwareUpgradeConfigJson.decode(payload.decodeToString())
    }
}
