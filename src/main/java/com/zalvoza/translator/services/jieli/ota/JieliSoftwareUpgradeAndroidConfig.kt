/*
 * Serializable Android upgrade settings with a required version; marketUrl and fallbackUrl default
 * to null when absent.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.Serializable

@Serializable
data class JieliSoftwareUpgradeAndroidConfig(
    val version: String,
    val marketUrl: String? = null,
    val fallbackUrl: String? = null,
)
