/*
 * Holds one OTA status snapshot: its kind plus optional versions, manifest and package links, and
 * a mandatory flag.
 */
package com.zalvoza.translator.services.jieli.ota

data class JieliOtaAvailability(
    val kind: JieliOtaAvailabilityKind,
    val currentVersion: String? = null,
    val latestVersion: String? = null,
    val manifestUrl: String? = null,
    val packageUrl: String? = null,
    val mandatory: Boolean = false,
)
