/*
 * Keeper whose acquire returns the same shared no-op lease on every call and holds nothing.
 */
package com.zalvoza.translator.services.recognition

// NoopRecognitionForegroundServiceKeeper 始终返回无操作租约。
object NoopRecognitionForegroundServiceKeeper : RecognitionForegroundServiceKeeping {
    override fun acquire(): RecognitionForegroundServiceLease = NoopRecognitionForegroundServiceLease
}
