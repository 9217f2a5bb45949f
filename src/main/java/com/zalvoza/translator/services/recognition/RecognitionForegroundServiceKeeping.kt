/*
 * A single acquire call returns a RecognitionForegroundServiceLease each time.
 */
package com.zalvoza.translator.services.recognition

interface RecognitionForegroundServiceKeeping {
    fun acquire(): RecognitionForegroundServiceLease
}
