/*
 * Runs up to three start checks in a fixed order: device readiness, then network, then audio
 * capture. It returns the first rejection, so later checks are not reached. Any dependency passed
 * as null is skipped and counts as passing. Only a capture failure shows a toast. The other
 * rejections return a fixed message and show nothing.
 */
package com.zalvoza.translator.services.recognition

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle

class CommonAppRecognitionLifecyclePreflight(
    private val readinessPresenter: JieliDeviceReadinessPresenting?,
    private val networkPreflightPresenter: NetworkPreflightPresenter?,
    private val capturePreflight: AudioCapturePreflightChecking?,
    private val toastSink: AppToastSink?,
    private val featureName: (AppRecognitionMode) -> String,
) : AppRecognitionLifecyclePreflighting {
    override suspend fun canStartRecognition(
        mode: AppRecognitionMode,
    ): AppRecognitionLifecyclePreflightResult {
        // Only an explicit false from canProceed with the RecordAction trigger rejects the start.
        readinessPresenter?.takeIf { it.canProceed(JieliDeviceReadinessTrigger.RecordAction) == false }?.let {
            return AppRecognitionLifecyclePreflightResult.Rejected("Device is not ready")
        }

        // featureName is called only when a network presenter is present, and it supplies the
        // label that canProceed uses.
        networkPreflightPresenter
            ?.takeIf { !it.canProceed(featureName(mode)) }
            ?.let { return AppRecognitionLifecyclePreflightResult.Rejected("Network is unavailable") }

        // A null status, meaning no capture checker was supplied, is treated the same as Ready.
        when (val status = capturePreflight?.requestCaptureAccess()) {
            null,
            AudioCapturePreflightStatus.Ready,
            -> Unit
            is AudioCapturePreflightStatus.Unavailable -> {
                // The toast and the returned rejection share the status message. With no toast
                // sink, the rejection is still returned.
                toastSink?.show(
                    AppToastModel(
                        message = status.message,
                        style = AppToastStyle.Error,
                        accessory = AppToastAccessory.None,
                        AppToastDurations.Standard,
                    ),
                )
                return AppRecognitionLifecyclePreflightResult.Rejected(status.message)
            }
        }

        return AppRecognitionLifecyclePreflightResult.Allowed
    }
}
