/*
 * Decodes upgrade config JSON text with one shared Json parser.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.json.Json

object JieliSoftwareUpgradeConfigJson {
    private val json = Json {
        // Extra keys are skipped rather than failing the decode.
        ignoreUnknownKeys = true
    }

    fun decode(value: String): JieliSoftwareUpgradeConfig {
        return json.decodeFromString(JieliSoftwareUpgradeConfig.serializer(), value)
    }
}
