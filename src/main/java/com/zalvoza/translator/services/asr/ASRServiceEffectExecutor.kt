/*
 * Carries out an ASRServiceLifecycleEffect: each flagged teardown step runs through an injected
 * callback or the client, then any error is emitted as an event and buffered audio is replayed.
 */
package com.zalvoza.translator.services.asr

internal class ASRServiceEffectExecutor(
    private val client: ASRClientProtocol,
    private val stopAudioPipelines: () -> Unit = {},
    private val teardownSubscriptions: () -> Unit,
    private val emitEvent: (ASRServiceEvent) -> Unit,
    private val completeCleanup: () -> Unit = {}
) {
    suspend fun apply(effect: ASRServiceLifecycleEffect) {
        if (effect.shouldStopAudioPipelines) {
            stopAudioPipelines()
        }
        if (effect.shouldTearDownSubscriptions) {
            teardownSubscriptions()
        }
        if (effect.shouldDisconnectClient) {
            client.disconnect()
        }
        if (effect.shouldCompleteCleanup) {
            completeCleanup()
        }
        effect.errorToEmit?.let { error ->
            emitEvent(ASRServiceEvent.Error(error))
        }
        // Chunks go last, in list order, so within one effect they are sent after any requested
        // disconnect.
        effect.bufferedAudioChunks.forEach { chunk ->
            client.sendAudio(chunk)
        }
    }
}
