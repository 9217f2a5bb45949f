/*
 * Fixed failures for an interrupted recognition startup and a permanently released runtime. As
 * data objects, each one is a single shared instance.
 */
package com.zalvoza.translator.services.recognition

sealed class SharedRecognitionRuntimeException(message: String) : RuntimeException(message) {
    data object StartupInterrupted : SharedRecognitionRuntimeException("Recognition startup was interrupted")

    data object PermanentlyReleased : SharedRecognitionRuntimeException("Recognition runtime was released")
}
