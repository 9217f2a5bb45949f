/*
 * Suspends while upgrading from an OTA package file, reporting phases through onPhase, then
 * returns one final result.
 */
package com.zalvoza.translator.services.jieli.ota

import java.io.File

interface JieliOtaSdkAdapter {
    suspend fun startUpgrade(
        packageFile: File,
        onPhase: (JieliOtaUpgradePhase) -> Unit,
    ): JieliOtaUpgradeResult
}
