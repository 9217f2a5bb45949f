package com.zalvoza.translator.features.expression.shell

/**
 * Device mode commands. The mode each one activates, stops or suppresses comes from
 * activationTargetMode, stopTargetMode and suppressedSourceMode.
 */
internal sealed class ExpressionDeviceModeIntent {
    data object StartTranslation : ExpressionDeviceModeIntent()

    data object StopTranslation : ExpressionDeviceModeIntent()

    data object StartCorrection : ExpressionDeviceModeIntent()

    data object StopCorrection : ExpressionDeviceModeIntent()

    data object SwitchToTranslation : ExpressionDeviceModeIntent()

    data object SwitchToCorrection : ExpressionDeviceModeIntent()
}
