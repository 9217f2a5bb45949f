/*
 * Distinguishes starting recognition from switching the mode of an activation.
 */
package com.zalvoza.translator.services.recognition

enum class AppRecognitionActivationRequestKind {
    Start,
    SwitchMode
}
