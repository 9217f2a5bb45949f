/*
 * Holds a five-second startup limit, expressed in milliseconds, for recognition.
 */
package com.zalvoza.translator.services.recognition

object RecognitionStartupDeadline {
    const val STARTUP_TIMEOUT_MILLIS = 5_000L
}
