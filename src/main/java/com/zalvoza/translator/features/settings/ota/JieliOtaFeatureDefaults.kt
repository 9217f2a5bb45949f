/*
 * Supplies NoopJieliOtaSdkAdapter as the default JieliOtaSdkAdapter for the OTA settings feature.
 */
package com.zalvoza.translator.features.settings.ota

import com.zalvoza.translator.services.jieli.ota.JieliOtaSdkAdapter

internal object JieliOtaFeatureDefaults {
    fun noopSdkAdapter(): JieliOtaSdkAdapter = NoopJieliOtaSdkAdapter
}
