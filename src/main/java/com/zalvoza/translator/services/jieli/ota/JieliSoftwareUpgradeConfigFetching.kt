/*
 * Suspending contract for getting the upgrade config from a URL, so implementations can be
 * swapped.
 */
package com.zalvoza.translator.services.jieli.ota

interface JieliSoftwareUpgradeConfigFetching {
    suspend fun fetchConfig(url: String): JieliSoftwareUpgradeConfig
}
