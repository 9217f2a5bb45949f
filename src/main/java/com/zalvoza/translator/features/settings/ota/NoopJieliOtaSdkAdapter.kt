/*
 * Implements the OTA adapter without touching the package file: it reports a preparing phase at
 * 0.10 and an upgrading phase at 1, then returns Success.
 */
package com.zalvoza.translator.features.settings.ota

import com.zalvoza.translator.services.jieli.ota.JieliOtaSdkAdapter
import com.zalvoza.translator.services.jieli.ota.JieliOtaUpgradePhase
import com.zalvoza.translator.services.jieli.ota.JieliOtaUpgradeResult
import java.io.File

internal object NoopJieliOtaSdkAdapter : JieliOtaSdkAdapter {
    override suspend fun startUpgrade(
        packageFile: File,
        onPhase: (JieliOtaUpgradePhase) -> Unit,
    ): JieliOtaUpgradeResult {
        onPhase(JieliOtaUpgradePhase.Preparing(0.10f))
        onPhase(JieliOtaUpgradePhase.Upgrading(1f))
        return JieliOtaUpgradeResult.Success
    }
}
