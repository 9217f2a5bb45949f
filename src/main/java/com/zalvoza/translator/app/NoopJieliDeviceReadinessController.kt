/*
 * Readiness controller that holds a fixed RCSP-ready session and answers Ready to every readiness
 * request without talking to any device.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessControlling
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessResult
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger

import kotlinx.coroutines.flow.MutableStateFlow

internal object NoopJieliDeviceReadinessController : JieliDeviceReadinessControlling {
    /**
     * The state starts as RcspReady with a placeholder session, and nothing here ever changes it.
     */
    override val connectionState: MutableStateFlow<JieliConnectionState.RcspReady> = MutableStateFlow(
        JieliConnectionState.RcspReady(JieliDeviceSession("Noop", "noop")),
    )

    /**
     * The trigger is ignored, so every caller sees immediate readiness.
     */
    override suspend fun ensureReady(trigger: JieliDeviceReadinessTrigger): JieliDeviceReadinessResult {
        return JieliDeviceReadinessResult.Ready
    }
}
