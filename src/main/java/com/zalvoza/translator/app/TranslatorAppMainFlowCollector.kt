/*
 * Filters earphone device events for the main flow. Only events that map to an Expression
 * device-mode intent pass. Those that open a mode first clear the Settings row, the OTA auto-start
 * flag and the open route, and then every passing event is forwarded to the Expression screen's
 * relay.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.MutableState
import com.zalvoza.translator.features.expression.shell.expressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.opensExpressionMode
import com.zalvoza.translator.features.settings.components.SettingsRowKind
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class TranslatorAppMainFlowCollector(
    private val expressionDeviceEventRelay: MutableSharedFlow<JieliDeviceEvent>,
    private val settingsSelectedRow: MutableState<SettingsRowKind?>,
    private val shouldAutoStartOta: MutableState<Boolean>,
    private val activeRoute: MutableState<TranslatorAppMainRoute?>,
) : FlowCollector<JieliDeviceEvent> {
    override suspend fun emit(value: JieliDeviceEvent) {
        // Events with no expression intent are dropped here: they are neither relayed nor allowed
        // to close a route.
        val expressionDeviceIntent = expressionDeviceModeIntent(value) ?: return
        if (expressionDeviceIntent.opensExpressionMode) {
            settingsSelectedRow.value = null
            shouldAutoStartOta.value = false
            activeRoute.value = null
        }
        // Relayed after the reset, and this suspends until the relay's collectors take the event.
        expressionDeviceEventRelay.emit(value)
    }
}
