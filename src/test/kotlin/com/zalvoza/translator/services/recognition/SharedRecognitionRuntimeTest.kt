/*
 * Tests SharedRecognitionRuntime wired as in the app. A fresh runtime is made in setUp over a
 * capture channel that fills the ring buffer in one go, with StandInNui reset and scripted to
 * recognise "hello world", and it is shut down in tearDown. The tests cover four paths: a
 * translation session that produces previews and a final transcript, an error raised by the
 * recogniser, loss of the capture device, and a start that is cancelled while capture is pending.
 * They also check the recognition parameters each profile builds. The channel records every
 * released lease, so each path can assert that the lease it acquired was released exactly once.
 */
package com.zalvoza.translator.services.recognition

import com.alibaba.idst.nui.standin.StandInNui
import com.zalvoza.translator.services.asr.ASRServiceEvent
import com.zalvoza.translator.services.asr.funasr.AndroidFunAsrDialogAdapter
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The shared runtime as the app joins it: session adapter → client → runtime → FunASR adapter over
 * the NUI stand-in, fed by a capture channel that writes 600 ms of speech and then silence.
 */
@RunWith(RobolectricTestRunner::class)
class SharedRecognitionRuntimeTest {
    /**
     * Hands out one lease per acquire and records each release. onEvent is what the runtime sets,
     * and tests invoke it to inject device events.
     */
    private class SpeakingCaptureChannel : JieliCaptureChannel {
        override var onEvent: ((Long, JieliCaptureEvent) -> Unit)? = null
        /**
         * A thread-safe list, so the test can read it while runtime coroutines append to it.
         */
        val released = CopyOnWriteArrayList<JieliCaptureLease>()
        var lease: JieliCaptureLease? = null

        override suspend fun acquireCapture(
            generation: Long,
            audioBuffer: Pcm16RingBuffer,
            spectrumBandCount: Int,
        ): JieliCaptureLease {
            // 16 kHz mono PCM16: 600 ms of a loud square wave, then 1 s of silence.
            val speech = ByteArray(600 * 32) { if ((it / 2) % 40 < 20) (if (it % 2 == 0) 0xB8 else 0x0B).toByte() else (if (it % 2 == 0) 0x48 else 0xF4).toByte() }
            // At 32 bytes per millisecond (16,000 samples × 2 bytes), the speech is 19,200 bytes
            // and the silence 32,000 bytes. All of it is in the buffer before the lease is
            // returned.
            audioBuffer.append(speech + ByteArray(1_000 * 32))
            // Kept so tests can tag events with this lease's generation and compare it with the
            // released leases.
            return JieliCaptureLease(generation = generation).also { lease = it }
        }

        override suspend fun releaseCapture(lease: JieliCaptureLease) {
            released += lease
        }
    }

    private val channel = SpeakingCaptureChannel()
    private lateinit var runtime: SharedRecognitionRuntime

    @Before
    fun setUp() {
        // Clears the script and state left by the previous test before new sentences are set.
        StandInNui.reset()
        StandInNui.setSentences("hello world")
        runtime = SharedRecognitionRuntime(
            initializationConfiguration = FunAsrInitializationConfiguration(apiKey = "vault-key", deviceID = "SN0000000001"),
            asrAdapter = AndroidFunAsrDialogAdapter(),
            captureChannel = channel,
            logEvent = {},
        )
    }

    @After
    fun tearDown() = runBlocking<Unit> { runtime.shutdown() }

    /**
     * Capture preflight always reports Ready and reachability always reports Available, so start()
     * is never held back by those checks. The client's owner is the profile's name.
     */
    private fun sessionAdapter(profile: RecognitionFeatureProfile) = FunAsrRecognitionSessionAdapter(
        client = runtime.makeClient(ownerID = profile.name, profile = profile),
        capturePreflight = object : AudioCapturePreflightChecking {
            override val currentStatus = AudioCapturePreflightStatus.Ready
            override suspend fun requestCaptureAccess() = AudioCapturePreflightStatus.Ready
        },
        networkReachability = object : NetworkReachabilityProviding {
            override val currentStatus = NetworkReachabilityStatus.Available
        },
    )

    private fun CoroutineScope.collectAsrEvents(adapter: FunAsrRecognitionSessionAdapter): MutableList<ASRServiceEvent> {
        val events = CopyOnWriteArrayList<ASRServiceEvent>()
        // UNDISPATCHED runs the collector up to its first suspension inside collect before launch
        // returns, so it is already subscribed when the test calls start(). Only AsrEvent payloads
        // are kept.
        launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            adapter.events.collect { if (it is RecognitionSessionEvent.AsrEvent) events += it.event }
        }
        return events
    }

    @Test
    fun translationSessionReportsPreviewsThenTheFinalTranscript() = runBlocking<Unit> {
        val adapter = sessionAdapter(RecognitionFeatureProfile.Translation)
        // A separate scope, not a child of runBlocking, so the collector can run on another thread
        // and be stopped on its own.
        val scope = CoroutineScope(Dispatchers.Default)
        val events = scope.collectAsrEvents(adapter)

        adapter.start(null)
        withTimeout(5_000) { adapter.state.first { it is RecognitionSessionState.Running } }
        // The events are a plain list rather than a flow, so the test polls every 20 ms until a
        // final transcript appears.
        withTimeout(5_000) { while (events.none { it is ASRServiceEvent.TranscriptFinalized }) delay(20) }
        // Without this the collector would keep running after the test, because runBlocking does
        // not wait for this scope.
        scope.cancel()

        val transcripts = events.filter {
            it is ASRServiceEvent.TranscriptPreviewUpdated || it is ASRServiceEvent.TranscriptFinalized
        }
        // Every transcript event except the last is cast to a preview. The cast throws if a final
        // transcript arrives before the end of the list.
        val previews = transcripts.dropLast(1).map { (it as ASRServiceEvent.TranscriptPreviewUpdated).transcript.text }
        val final = (transcripts.last() as ASRServiceEvent.TranscriptFinalized).transcript
        assertTrue(previews.isNotEmpty())
        assertEquals("hello", previews.first())
        assertEquals("hello world", final.text)
        // The transcript starts at the beginning of the stream, and its item ID is "1".
        assertEquals(0, final.beginTimeMillis)
        assertEquals("1", final.itemID)
    }

    @Test
    fun correctionAsksForEnglishAndTranslationLeavesTheLanguageOpen() {
        // A pure call on the profiles' configurations that needs no runtime or session.
        val correction = AndroidFunAsrDialogAdapter.makeRecognitionParameters(RecognitionFeatureProfile.Correction.funAsrConfiguration)
        val translation = AndroidFunAsrDialogAdapter.makeRecognitionParameters(RecognitionFeatureProfile.Translation.funAsrConfiguration)

        assertTrue(correction, correction.contains("\"language_hints\":[\"en\"]"))
        // Correction sends an English language hint and a sentence silence of 1200. Translation
        // sends no language hint at all.
        assertTrue(correction, correction.contains("\"max_sentence_silence\":1200"))
        assertFalse(translation, translation.contains("language_hints"))
    }

    @Test
    fun recogniserErrorEndsTheSessionAsAnAsrFailureWithItsCode() = runBlocking<Unit> {
        val adapter = sessionAdapter(RecognitionFeatureProfile.Translation)
        val scope = CoroutineScope(Dispatchers.Default)
        val events = scope.collectAsrEvents(adapter)
        adapter.start(null)
        withTimeout(5_000) { adapter.state.first { it is RecognitionSessionState.Running } }

        // Collected unconfined, so the short-lived Failed state is seen before the session goes Idle.
        val states = CopyOnWriteArrayList<RecognitionSessionState>()
        scope.launch(Dispatchers.Unconfined) { adapter.state.collect { states.add(it) } }

        // The error code raised here must reappear as the string code of the single ASR error
        // event.
        StandInNui.raiseError(240068)

        withTimeout(5_000) { adapter.state.first { it == RecognitionSessionState.Idle } }
        // The session passes through Failed with the Asr source on its way to Idle.
        assertTrue(RecognitionSessionState.Failed("Fun-ASR recognition failed", RecognitionFailureSource.Asr) in states)
        // single() also checks that exactly one error event was emitted.
        val error = events.filterIsInstance<ASRServiceEvent.Error>().single().error
        assertEquals("240068", error.code)
        // The lease taken at start is released once, even though the session ended in an error.
        assertEquals(listOf(channel.lease), channel.released.toList())
        scope.cancel()
    }

    @Test
    fun deviceLossStopsCaptureAndEndsTheSession() = runBlocking<Unit> {
        val adapter = sessionAdapter(RecognitionFeatureProfile.Correction)
        adapter.start(null)
        withTimeout(5_000) { adapter.state.first { it is RecognitionSessionState.Running } }
        // Read only after Running, by which point acquireCapture has stored the lease.
        val lease = channel.lease!!

        // The event carries the current lease's generation, delivered through the callback the
        // runtime registered.
        channel.onEvent!!.invoke(lease.generation, JieliCaptureEvent.DeviceDisconnected)

        withTimeout(5_000) { adapter.state.first { it == RecognitionSessionState.Idle } }
        assertEquals(listOf(lease), channel.released.toList())
        // The runtime's own diagnostics must also show the idle phase, not only the session's
        // state.
        assertEquals("idle", runtime.diagnosticsSnapshot().phase)
    }

    @Test
    fun aStartCancelledWhileTheCaptureIsPendingReleasesTheForegroundServiceAndEndsIdle() = runBlocking<Unit> {
        val captureAsked = CompletableDeferred<Unit>()
        // Signals that capture was requested and then suspends until it is cancelled, so start()
        // stays stuck inside acquireCapture.
        val pendingCapture = object : JieliCaptureChannel {
            override var onEvent: ((Long, JieliCaptureEvent) -> Unit)? = null
            override suspend fun acquireCapture(generation: Long, audioBuffer: Pcm16RingBuffer, spectrumBandCount: Int): JieliCaptureLease {
                captureAsked.complete(Unit)
                awaitCancellation()
            }
            override suspend fun releaseCapture(lease: JieliCaptureLease) = Unit
        }
        val foregroundReleased = CompletableDeferred<Unit>()
        val pendingRuntime = SharedRecognitionRuntime(
            initializationConfiguration = FunAsrInitializationConfiguration(apiKey = "vault-key", deviceID = "SN0000000001"),
            asrAdapter = AndroidFunAsrDialogAdapter(),
            captureChannel = pendingCapture,
            foregroundServiceKeeper = object : RecognitionForegroundServiceKeeping {
                // Each acquire returns a lease whose release completes foregroundReleased, so the
                // test can see that the release happened.
                override fun acquire() = object : RecognitionForegroundServiceLease {
                    override fun release() { foregroundReleased.complete(Unit) }
                }
            },
            cleanupTimeoutMillis = 200,
            logEvent = {},
        )
        val client = pendingRuntime.makeClient(ownerID = "translation", profile = RecognitionFeatureProfile.Translation)
        // Launched separately so the start can be cancelled while it is suspended in capture.
        val start = launch(Dispatchers.Default) { client.start() }
        withTimeout(5_000) { captureAsked.await() }

        start.cancel()

        // Cancelling mid-acquire must return the client to Idle, and the foreground service lease
        // taken before capture must already be released.
        withTimeout(3_000) { client.state.first { it == RecognitionRuntimeState.Idle } }
        assertTrue(foregroundReleased.isCompleted)
        // This runtime is not the field that tearDown shuts down, so it is shut down here.
        pendingRuntime.shutdown()
    }
}
