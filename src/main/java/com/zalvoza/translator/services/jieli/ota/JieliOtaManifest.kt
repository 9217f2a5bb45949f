/*
 * Serializable update manifest: the JSON key url fills packageUrl, and the other field names match
 * their keys.
 */
package com.zalvoza.translator.services.jieli.ota

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JieliOtaManifest(
    val version: String,
    @SerialName("url")
    val packageUrl: String,
    val mandatory: Boolean
)
