/*
 * Failures the PCM16 converter throws: bad channel count, malformed channel bytes, or unsupported
 * rate or format.
 */
package com.zalvoza.translator.services.audio.core

sealed class PCM16kAudioConverterError : Exception() {
    data object InvalidChannelCount : PCM16kAudioConverterError()
    data object InvalidPayload : PCM16kAudioConverterError()
    data object ConversionFailed : PCM16kAudioConverterError()
}
