package com.zalvoza.translator.services.recognition

/**
 * Identifies whether a lifecycle was activated by the app or by the device.
 */
enum class AppRecognitionLifecycleActivationSource {
    App,
    Device,
}
