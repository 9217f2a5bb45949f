/*
 * Compose disposable-effect result that tells the feature its OTA upgrade page has disappeared
 * when disposed.
 */
package com.zalvoza.translator.features.settings.ota

import androidx.compose.runtime.DisposableEffectResult

class JieliOtaPageDisposeResult(private val feature: JieliOtaFeature) : DisposableEffectResult {
    override fun dispose() {
        feature.markOtaUpgradePageDisappeared()
    }
}
