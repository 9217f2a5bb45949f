/*
 * Text and confirm action of one readiness dialog; the presenter publishes it, and null there
 * means no dialog.
 */
package com.zalvoza.translator.services.jieli.device

data class JieliDeviceReadinessDialogState(
    val title: String,
    val message: String,
    val confirmTitle: String,
    val confirmAction: JieliDeviceReadinessDialogAction,
)
