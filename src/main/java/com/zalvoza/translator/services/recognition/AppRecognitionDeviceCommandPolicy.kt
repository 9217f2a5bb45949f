/*
 * Three functions decide the device command sent on activation, the command sent on stop, and
 * whether a switch suppresses the source stop. The defaults send nothing and never suppress.
 */
package com.zalvoza.translator.services.recognition

data class AppRecognitionDeviceCommandPolicy(
    val activationCommand: (
        previousMode: AppRecognitionMode,
        newMode: AppRecognitionMode?,
    ) -> AppRecognitionDeviceCommand? = { _, _ -> null },
    val stopCommand: (
        mode: AppRecognitionMode,
    ) -> AppRecognitionDeviceCommand? = { null },
    val switchSuppressesSourceStop: (
        previousMode: AppRecognitionMode,
        newMode: AppRecognitionMode,
    ) -> Boolean = { _, _ -> false },
) {
    companion object
}
