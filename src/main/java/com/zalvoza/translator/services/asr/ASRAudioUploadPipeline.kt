/*
 * Streams converted audio input to the ASR client. start collects the provider's frames under a
 * generation number. For each frame, enqueue asks the lifecycle controller whether that generation
 * should process audio, converts the frame, and lets the controller route the chunk to be sent,
 * buffered or dropped. stop cancels the collector so a later start can collect again.
 */
package com.zalvoza.translator.services.asr

import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.PCM16kAudioConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ASRAudioUploadPipeline(
    private val audioInputProvider: AudioInputProvider,
    private val audioConverter: PCM16kAudioConverter,
    private val lifecycleController: ASRServiceLifecycleController,
    private val client: ASRClientProtocol,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    private var audioJob: Job? = null

    fun start(generation: Int) {
        // A call while a collector exists is ignored, so the first generation stays in use until
        // stop.
        if (audioJob != null) return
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
        if (!lifecycleController.shouldProcessAudio(generation)) return
        // If conversion throws or yields null, only this frame is skipped and collection
        // continues.
        val data = runCatching { audioConverter.convert(frame) }.getOrNull() ?: return
        when (val disposition = lifecycleController.routeAudioChunk(data, generation)) {
            is ASRAudioChunkDisposition.Send -> client.sendAudio(disposition.data)
            ASRAudioChunkDisposition.Buffer -> Unit
            ASRAudioChunkDisposition.Drop -> Unit
        }
    }
}
