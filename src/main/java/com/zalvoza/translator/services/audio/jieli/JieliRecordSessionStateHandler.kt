/*
 * Turns record events into coroutine signals: Start completes started, Working passes audio blocks
 * to the decoder, and Idle completes stopped and reports unexpected reasons. Each await replaces
 * its deferred once it returns or throws, so every cycle waits on a fresh signal, while a
 * completion that arrives before its await is kept for that await.
 */
package com.zalvoza.translator.services.audio.jieli

import kotlinx.coroutines.CompletableDeferred

internal class JieliRecordSessionStateHandler(
    private val decoder: JieliOpusDecoding,
    private val onError: (String) -> Unit,
) {
    /**
     * Replaced only by the await functions.
     */
    private var started = CompletableDeferred<Unit>()
    private var stopped = CompletableDeferred<Unit>()

    fun handle(event: JieliRecordStateEvent) {
        when (event) {
            // Completing an already completed deferred has no effect, so repeated Start events
            // before an await count once.
            JieliRecordStateEvent.Start -> started.complete(Unit)
            is JieliRecordStateEvent.Working -> decoder.writeOpus(event.voiceDataBlock)
            is JieliRecordStateEvent.Idle -> {
                // reason 0、1 由 JieliRecordSession 处理，其余视为录音异常结束。
                stopped.complete(Unit)
                if (event.reason != 0 && event.reason != 1) {
                    // For example, reason 3 with no message reports "杰理设备录音异常结束: 3".
                    onError(event.message ?: "杰理设备录音异常结束: ${event.reason}")
                }
            }
        }
    }

    // 供调用方在未收到 Idle 回调时直接标记录音已停止。
    fun completeStopped() {
        stopped.complete(Unit)
    }

    fun failStarted(message: String) {
        started.completeExceptionally(JieliRecordCommandException(message))
    }

    fun failStopped(message: String) {
        stopped.completeExceptionally(JieliRecordCommandException(message))
    }

    suspend fun awaitStarted() {
        try {
            started.await()
        } finally {
            // Runs even on failure or cancellation, so an exception from failStarted reaches only
            // one await.
            started = CompletableDeferred()
        }
    }

    suspend fun awaitStopped() {
        try {
            stopped.await()
        } finally {
            stopped = CompletableDeferred()
        }
    }
}
