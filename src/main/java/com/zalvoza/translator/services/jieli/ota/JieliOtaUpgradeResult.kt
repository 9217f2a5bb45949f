/*
 * Final outcome of startUpgrade: Success, Cancelled, or Failure with a message that may be null.
 */
package com.zalvoza.translator.services.jieli.ota

sealed class JieliOtaUpgradeResult {
    data object Success : JieliOtaUpgradeResult()
    data class Failure(val message: String?) : JieliOtaUpgradeResult()
    data object Cancelled : JieliOtaUpgradeResult()
}
