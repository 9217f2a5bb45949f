/*
 * Hands the software upgrade check to the OTA feature as a suspending call.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.features.settings.ota.JieliOtaFeature

internal suspend fun checkSoftwareUpgrade(otaFeature: JieliOtaFeature) {
    otaFeature.checkSoftwareUpgradeIfNeeded()
}
