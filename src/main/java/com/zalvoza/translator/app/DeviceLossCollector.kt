/*
 * Flow collector that treats any connection state other than RcspReady as a lost device and tells
 * the capture channel.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.audio.jieli.AndroidJieliCaptureChannel
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceLossCollector(
    private val captureChannel: AndroidJieliCaptureChannel,
) : FlowCollector<JieliConnectionState> {
    override suspend fun emit(value: JieliConnectionState) {
        // Acts on every non-ready emission, so two disconnected states in a row call
        // handleDeviceLoss twice.
        if (value !is JieliConnectionState.RcspReady) {
            captureChannel.handleDeviceLoss()
        }
    }
}
