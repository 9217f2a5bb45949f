/*
 * Builds the app's update status by checking the running version against the Android section of
 * the remote upgrade config. evaluate copies the config's version and both links, and sets the
 * update flag only when the version comparison returns Newer. upToDate is for callers that already
 * know no update applies: it gives a result with no links.
 */
package com.zalvoza.translator.services.jieli.ota

data class JieliSoftwareUpgradeAvailability(
    val currentVersion: String,
    val latestVersion: String,
    val marketUrl: String?,
    val fallbackUrl: String?,
    val isUpdateAvailable: Boolean,
) {
    companion object {
        fun evaluate(
            currentVersion: String,
            config: JieliSoftwareUpgradeAndroidConfig,
        ): JieliSoftwareUpgradeAvailability {
            return JieliSoftwareUpgradeAvailability(
                currentVersion = currentVersion,
                latestVersion = config.version,
                marketUrl = config.marketUrl,
                fallbackUrl = config.fallbackUrl,
                isUpdateAvailable = JieliOtaSemanticVersion.compare(config.version, currentVersion) ==
                    VersionComparison.Newer,
            )
        }

        /**
         * Both links stay null here, so a caller has nothing to open.
         */
        fun upToDate(currentVersion: String, latestVersion: String): JieliSoftwareUpgradeAvailability {
            return JieliSoftwareUpgradeAvailability(
                currentVersion = currentVersion,
                latestVersion = latestVersion,
                marketUrl = null,
                fallbackUrl = null,
                isUpdateAvailable = false,
            )
        }
    }
}
