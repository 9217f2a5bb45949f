/*
 * Lists the recognition responses sent to the device, success or failure of starting or switching
 * to translation or correction, each with a one-byte code.
 */
package com.zalvoza.translator.services.recognition

enum class AppRecognitionDeviceResponseResult(val code: Byte) {
    TranslationStartSucceeded(0x09),
    TranslationStartFailed(0x0A),
    CorrectionStartSucceeded(0x0B),
    CorrectionStartFailed(0x0C),
    SwitchToTranslationSucceeded(0x0D),
    SwitchToTranslationFailed(0x0E),
    SwitchToCorrectionSucceeded(0x0F),
    SwitchToCorrectionFailed(0x10),
}
