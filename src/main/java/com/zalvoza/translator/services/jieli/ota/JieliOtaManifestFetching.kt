/*
 * Contract for getting a parsed manifest from a URL, suspending while it loads.
 */
package com.zalvoza.translator.services.jieli.ota

interface JieliOtaManifestFetching {
    suspend fun fetchManifest(url: String): JieliOtaManifest
}
