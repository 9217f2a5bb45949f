/*
 * Phases reported through onPhase; Preparing and Upgrading carry a float progress, while Rebooting
 * and WaitingReconnect carry nothing.
 */
package com.zalvoza.translator.services.jieli.ota

sealed class JieliOtaUpgradePhase {
    data class Preparing(val progress: Float) : JieliOtaUpgradePhase()
    data class Upgrading(val progress: Float) : JieliOtaUpgradePhase()
    data object Rebooting : JieliOtaUpgradePhase()
    data object WaitingReconnect : JieliOtaUpgradePhase()
}
