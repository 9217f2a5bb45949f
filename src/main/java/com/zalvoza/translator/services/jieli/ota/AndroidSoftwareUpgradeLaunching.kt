/*
 * Abstracts opening an app-market URL, reporting success, and a fallback URL.
 */
package com.zalvoza.translator.services.jieli.ota

interface AndroidSoftwareUpgradeLaunching {
    fun openMarketUrl(url: String): Boolean

    fun openFallbackUrl(url: String)
}
