/*
 * Root of the decoded upgrade config JSON, with one section per platform.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.Serializable

@Serializable
data class JieliSoftwareUpgradeConfig(
    val ios: JieliSoftwareUpgradeIosConfig,
    val android: JieliSoftwareUpgradeAndroidConfig,
)
