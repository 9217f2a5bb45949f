/*
 * Wraps a callback that receives captured PCM audio as byte arrays.
 */
package com.zalvoza.translator.services.recognition

sealed interface JieliCapturePCMOutput {
    class Sink(val receive: (ByteArray) -> Unit) : JieliCapturePCMOutput
}
