/*
 * Lease whose release does nothing, so releasing it any number of times has no effect.
 */
package com.zalvoza.translator.services.recognition

// NoopRecognitionForegroundServiceLease 是无操作的前台服务租约。
object NoopRecognitionForegroundServiceLease : RecognitionForegroundServiceLease {
    override fun release() = Unit
}
