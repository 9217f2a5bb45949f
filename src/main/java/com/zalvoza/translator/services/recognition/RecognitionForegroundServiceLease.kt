/*
 * Handle returned by RecognitionForegroundServiceKeeping.acquire; its holder calls release.
 */
package com.zalvoza.translator.services.recognition

interface RecognitionForegroundServiceLease {
    fun release()
}
