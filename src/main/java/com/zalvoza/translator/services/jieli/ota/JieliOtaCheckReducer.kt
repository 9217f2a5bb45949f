/*
 * Reduces a current version and a fetched manifest to a check result, giving UpdateAvailable only
 * when the manifest version compares Newer.
 */
package com.zalvoza.translator.services.jieli.ota

object JieliOtaCheckReducer {
    fun reduce(
        currentVersion: String,
        manifest: JieliOtaManifest,
        manifestUrl: String? = null,
    ): JieliOtaCheckResult {
        val availability = if (JieliOtaSemanticVersion.compare(manifest.version, currentVersion) == VersionComparison.Newer) {
            JieliOtaAvailability(
                kind = JieliOtaAvailabilityKind.UpdateAvailable,
                currentVersion = currentVersion,
                latestVersion = manifest.version,
                manifestUrl = manifestUrl,
                packageUrl = manifest.packageUrl,
                mandatory = manifest.mandatory,
            )
        } else {
            // Positional arguments fill only kind, currentVersion and latestVersion, so
            // manifestUrl and packageUrl stay null and mandatory stays false.
            JieliOtaAvailability(JieliOtaAvailabilityKind.UpToDate, currentVersion, manifest.version)
        }
        return JieliOtaCheckResult(availability)
    }
}
