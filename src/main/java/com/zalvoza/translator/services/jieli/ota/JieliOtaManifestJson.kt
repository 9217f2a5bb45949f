/*
 * Shared JSON decoder for manifests.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.json.Json

object JieliOtaManifestJson {
    private val json = Json {
        // Keys that JieliOtaManifest does not declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
    }

    fun decode(value: String): JieliOtaManifest =
        json.decodeFromString(JieliOtaManifest.serializer(), value)
}
