package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.Serializable

/**
 * The iOS section of the software upgrade config. Android only requires it to be present.
 */
@Serializable
data class JieliSoftwareUpgradeIosConfig(
    val version: String,
)
