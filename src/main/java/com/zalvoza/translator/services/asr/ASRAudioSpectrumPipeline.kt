/*
 * Turns audio input frames into spectrum events while speech is active. start launches one
 * collector of the provider's frame flow, tied to a generation number. enqueue checks the
 * lifecycle controller for that generation before analyzing a frame and emitting the result. stop
 * cancels the collector so a later start can launch a new one.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioSpectrumAnalyzing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ASRAudioSpectrumPipeline(
    private val audioInputProvider: AudioInputProvider,
    private val lifecycleController: ASRServiceLifecycleController,
    private val spectrumAnalyzer: AudioSpectrumAnalyzing,
    private val emitEvent: (ASRServiceEvent) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    private var audioJob: Job? = null

    fun start(generation: Int) {
        if (audioJob != null) return
        // UNDISPATCHED runs the coroutine on the calling thread until it first suspends, so
        // collection begins before start returns.
        audioJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            audioInputProvider.audioFrames.collect { frame ->
                enqueue(frame, generation)
            }
        }
    }

    fun stop() {
        audioJob?.cancel()
        audioJob = null
    }

    internal fun enqueue(frame: AudioInputFrame, generation: Int) {
        if (!lifecycleController.isSpeechActive(generation)) return
        emitEvent(ASRServiceEvent.AudioSpectrumUpdated(spectrumAnalyzer.analyze(frame)))
    }
}
