package com.zalvoza.translator.services.jieli.device

import kotlinx.coroutines.flow.SharedFlow

interface JieliDeviceReadinessPresenting {
    val deviceDisconnectedEvents: SharedFlow<Unit>

    fun isReady(): Boolean
    suspend fun canProceed(trigger: JieliDeviceReadinessTrigger): Boolean
    /**
     * Callback form of canProceed. The continuation itself cannot suspend.
     */
    fun performWhenReady(trigger: JieliDeviceReadinessTrigger, continuation: () -> Unit)

    /** Screens that switch the automatic connection dialog and its text; no-ops unless a presenter shows such a dialog. */
    fun setAutomaticConnectionDialogEnabled(enabled: Boolean) {}
    fun setConnectionDialogPresentation(presentation: JieliDeviceReadinessDialogState?) {}
}
