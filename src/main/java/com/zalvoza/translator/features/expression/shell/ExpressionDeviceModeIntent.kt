package com.zalvoza.translator.features.expression.shell

import com.zalvoza.translator.services.recognition.AppRecognitionDeviceCommand
import com.zalvoza.translator.services.recognition.StartCorrection
import com.zalvoza.translator.services.recognition.StartTranslation
import com.zalvoza.translator.services.recognition.StopCorrection
import com.zalvoza.translator.services.recognition.StopTranslation
import com.zalvoza.translator.services.recognition.SwitchToCorrection
import com.zalvoza.translator.services.recognition.SwitchToTranslation

/**
 * Device mode commands. The mode each one activates, stops or suppresses comes from
 * activationTargetMode, stopTargetMode and suppressedSourceMode.
 */
sealed class ExpressionDeviceModeIntent {
    data object StartTranslation : ExpressionDeviceModeIntent()

    data object StopTranslation : ExpressionDeviceModeIntent()

    data object StartCorrection : ExpressionDeviceModeIntent()

    data object StopCorrection : ExpressionDeviceModeIntent()

    data object SwitchToTranslation : ExpressionDeviceModeIntent()

    data object SwitchToCorrection : ExpressionDeviceModeIntent()
}

/**
 * Commands other than these six map to null.
 */
internal fun AppRecognitionDeviceCommand.expressionDeviceModeIntent(): ExpressionDeviceModeIntent? =
    when (this) {
        AppRecognitionDeviceCommand.StartTranslation -> ExpressionDeviceModeIntent.StartTranslation
        AppRecognitionDeviceCommand.StopTranslation -> ExpressionDeviceModeIntent.StopTranslation
        AppRecognitionDeviceCommand.StartCorrection -> ExpressionDeviceModeIntent.StartCorrection
        AppRecognitionDeviceCommand.StopCorrection -> ExpressionDeviceModeIntent.StopCorrection
        AppRecognitionDeviceCommand.SwitchToTranslation -> ExpressionDeviceModeIntent.SwitchToTranslation
        AppRecognitionDeviceCommand.SwitchToCorrection -> ExpressionDeviceModeIntent.SwitchToCorrection
        else -> null
    }
