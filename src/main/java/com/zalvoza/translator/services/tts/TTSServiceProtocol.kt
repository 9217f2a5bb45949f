/*
 * Suspending contract that turns a TTSRequest into a TTSSynthesis, so implementations can call
 * into coroutine-based work.
 */
package com.zalvoza.translator.services.tts

interface TTSServiceProtocol {
    suspend fun synthesize(request: TTSRequest): TTSSynthesis
}
