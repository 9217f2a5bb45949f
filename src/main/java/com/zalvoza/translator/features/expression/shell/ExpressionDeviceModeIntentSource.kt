/*
 * Tags where a device-mode intent came from: the app itself, or a device that may carry a response
 * sender.
 */
package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending

internal sealed class ExpressionDeviceModeIntentSource {
    data object App : ExpressionDeviceModeIntentSource()

    /**
     * The response defaults to null, so a device source may have no response to send.
     */
    data class Device(
        val response: AppRecognitionDeviceResponseSending? = null,
    ) : ExpressionDeviceModeIntentSource()
}
