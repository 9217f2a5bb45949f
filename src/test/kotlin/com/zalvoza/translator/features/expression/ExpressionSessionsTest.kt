/*
 * Runs translation and correction coordinators end to end on a real recognition runtime, a fixed
 * capture channel and a recording player. Each test queues a sentence in StandInNui, starts
 * recognition, then polls coordinator state with awaitValue until the expected segment phase
 * appears, then checks the text, the TTS file and what the playback coordinator handed to
 * RecordingPlayer. History goes through Room DAOs on one database file that can be closed and
 * reopened to act as a restart, and tearDown stops coroutines and recognition before closing it.
 * The last test drives a coordinator through the shell's device-intent and mode-selection
 * functions.
 */
package com.zalvoza.translator.features.expression

import org.robolectric.RuntimeEnvironment
import com.alibaba.idst.nui.standin.StandInNui
import com.zalvoza.translator.features.expression.correction.persistence.RoomCorrectionHistoryStore
import com.zalvoza.translator.features.expression.correction.session.CorrectionSegmentPhase
import com.zalvoza.translator.features.expression.correction.session.CorrectionSessionCoordinator
import com.zalvoza.translator.features.expression.foundation.persistence.ExpressionHistoryDatabase
import com.zalvoza.translator.features.expression.shell.ExpressionMode
import com.zalvoza.translator.features.expression.shell.ExpressionModeSwitchRequest
import com.zalvoza.translator.features.expression.shell.expressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.handleExpressionDeviceModeIntent
import com.zalvoza.translator.features.expression.shell.handleModeSelection
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.translation.persistence.RoomTranslationHistoryStore
import com.zalvoza.translator.features.expression.translation.persistence.TranslationHistoryStartupLoader
import com.zalvoza.translator.features.expression.translation.session.TranslationSegment
import com.zalvoza.translator.features.expression.translation.session.TranslationSegmentPhase
import com.zalvoza.translator.features.expression.translation.session.TranslationSessionCoordinator
import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.asr.funasr.AndroidFunAsrDialogAdapter
import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinator
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.core.AudioCapturePreflightStatus
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.llm.contentmoderation.ContentModerationService
import com.zalvoza.translator.services.llm.correctionllm.CorrectionLLMService
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionConfiguration
import com.zalvoza.translator.services.mt.AliMTLanguageDetectionService
import com.zalvoza.translator.services.mt.MTConfiguration
import com.zalvoza.translator.services.mt.MTService
import com.zalvoza.translator.services.network.NetworkReachabilityProviding
import com.zalvoza.translator.services.network.NetworkReachabilityStatus
import com.zalvoza.translator.services.recognition.FunAsrInitializationConfiguration
import com.zalvoza.translator.services.recognition.FunAsrRecognitionSessionAdapter
import com.zalvoza.translator.services.recognition.JieliCaptureChannel
import com.zalvoza.translator.services.recognition.JieliCaptureEvent
import com.zalvoza.translator.services.recognition.JieliCaptureLease
import com.zalvoza.translator.services.recognition.Pcm16RingBuffer
import com.zalvoza.translator.services.recognition.RecognitionFeatureProfile
import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.services.recognition.SharedRecognitionRuntime
import com.zalvoza.translator.services.tts.TTSAudioFileStore
import com.zalvoza.translator.services.tts.TTSService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Translation and correction sessions as the app joins them: recognition over the NUI stand-in,
 * detection, MT, moderation, correction and TTS against the stand-in server on loopback, history in
 * Room's ExpressionHistory.db, playback through the playback coordinator.
 */
@RunWith(RobolectricTestRunner::class)
class ExpressionSessionsTest {
    /** Earphone capture: 600 ms of speech, then 1.5 s of silence (correction ends a sentence after 1.2 s). */
    private class SpeakingCaptureChannel : JieliCaptureChannel {
        /**
         * This channel never calls onEvent.
         */
        override var onEvent: ((Long, JieliCaptureEvent) -> Unit)? = null

        /**
         * Puts the whole recording into the ring buffer in one append, then returns a lease
         * carrying the caller's generation; spectrumBandCount is ignored.
         */
        override suspend fun acquireCapture(generation: Long, audioBuffer: Pcm16RingBuffer, spectrumBandCount: Int): JieliCaptureLease {
            // 32 bytes per millisecond, so 600 ms is 19,200 bytes; (it / 2) % 40 switches between
            // two fixed byte pairs every 20 two-byte pairs.
            val speech = ByteArray(600 * 32) { if ((it / 2) % 40 < 20) (if (it % 2 == 0) 0xB8 else 0x0B).toByte() else (if (it % 2 == 0) 0x48 else 0xF4).toByte() }
            // The appended zero array is 1,500 × 32 = 48,000 bytes, so the buffer gets 67,200
            // bytes in all.
            audioBuffer.append(speech + ByteArray(1_500 * 32))
            return JieliCaptureLease(generation = generation)
        }

        /**
         * Release does nothing, so audio already appended stays in the buffer.
         */
        override suspend fun releaseCapture(lease: JieliCaptureLease) = Unit
    }

    /** Records what the playback coordinator asks to play. */
    private class RecordingPlayer : AppAudioPlaying {
        /**
         * Only playAudio ever invokes this callback, and only with Started.
         */
        override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null
        val played = CopyOnWriteArrayList<String>()

        /**
         * Nothing is played: the path is recorded and Started is reported at once, so no finished
         * or stopped event ever follows.
         */
        override fun playAudio(filePath: String, token: AudioPlaybackToken, playbackTraceID: String?) {
            played += filePath
            onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Started(filePath, token))
        }

        /**
         * A no-op, so stopping leaves the played list as it was.
         */
        override fun stopPlayback() = Unit
    }

    /**
     * Port 0 lets the OS pick a free port; JUnit builds a new instance per test, so each test gets
     * its own server, temp directory, scope and database.
     */
    private val server = standin.server.StandInServer.start(0)
    private val audioDirectory: File = Files.createTempDirectory("expression-audio").toFile()
    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val player = RecordingPlayer()
    /**
     * Every session in these tests plays through this coordinator, so all playback lands in
     * player.played.
     */
    private val playback = AudioPlaybackCoordinator(player, scope)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A fixed path in filesDir lets the restart in the first test reopen the same file.
     */
    private val databaseFile = File(context.filesDir, "ExpressionHistory.db")
    /**
     * A var so the first test can swap in a reopened database; tearDown then closes whichever
     * instance is current.
     */
    private var database = ExpressionHistoryDatabase.buildAt(context, databaseFile)
    /**
     * One runtime feeds every recognition client made in a test, all reading the
     * SpeakingCaptureChannel audio.
     */
    private val runtime = SharedRecognitionRuntime(
        initializationConfiguration = FunAsrInitializationConfiguration(apiKey = "vault-key", deviceID = "SN0000000001"),
        asrAdapter = AndroidFunAsrDialogAdapter(),
        captureChannel = SpeakingCaptureChannel(),
        logEvent = {},
    )

    /**
     * Order matters: coroutines and recognition are stopped before the database is closed, and the
     * server and files go last.
     */
    @After
    fun tearDown() = runBlocking<Unit> {
        scope.cancel()
        // Shutting down the runtime stops recognition before the database and server it feeds go
        // away.
        runtime.shutdown()
        // A save still in flight may be opening the database; closing it meanwhile deadlocks Room.
        database.openHelper.writableDatabase
        // Closes the instance current at teardown, which in the restart test is the reopened one.
        database.close()
        server.stop()
        audioDirectory.deleteRecursively()
    }

    /**
     * The client is named after the profile, and the preflight always reports Ready and the
     * network Available, so a start never waits on permission or connectivity.
     */
    private fun recognition(profile: RecognitionFeatureProfile) = FunAsrRecognitionSessionAdapter(
        client = runtime.makeClient(ownerID = profile.name, profile = profile),
        capturePreflight = object : AudioCapturePreflightChecking {
            override val currentStatus = AudioCapturePreflightStatus.Ready
            override suspend fun requestCaptureAccess() = AudioCapturePreflightStatus.Ready
        },
        networkReachability = object : NetworkReachabilityProviding {
            override val currentStatus = NetworkReachabilityStatus.Available
        },
    )

    /**
     * One TTS service, shared by translation and correction, writes its audio into audioDirectory,
     * which tearDown deletes.
     */
    private val tts = TTSService(AIServiceConfiguration.makeTTSConfiguration("test-key", "${server.url()}/tts/speech"), TTSAudioFileStore(audioDirectory))

    /**
     * Each call makes a new coordinator with its own recognition client; all of them write history
     * into the same database.
     */
    private fun translation(initialSegments: List<TranslationSegment> = emptyList()) = TranslationSessionCoordinator(
        service = recognition(RecognitionFeatureProfile.Translation),
        languageDetectionService = AliMTLanguageDetectionService(AliMTLanguageDetectionConfiguration("test-id", "test-secret", "${server.url()}/alimt")),
        mtService = MTService(MTConfiguration("test-key", "qwen-mt-flash", "${server.url()}/mt/chat/completions")),
        moderationService = ContentModerationService(
            AIServiceConfiguration.makeContentModerationConfiguration("test-key", "moderation", "${server.url()}/llm/chat/completions")
        ),
        ttsService = tts,
        audioPlaybackCoordinator = playback,
        historyStore = RoomTranslationHistoryStore(database.translationHistoryDao()),
        initialSegments = initialSegments,
        scope = scope,
    )

    /**
     * Polls every 50 ms until read returns non-null, giving up after 20 s with a timeout
     * exception. A value that appears at 120 ms is found on the fourth read, at about 150 ms.
     */
    private suspend fun <T> awaitValue(read: () -> T?): T = withTimeout(20_000) {
        var value = read()
        while (value == null) {
            delay(50)
            value = read()
        }
        value
    }

    /**
     * Reset and setSentences come before start, so a test recognizes only its own sentence, not
     * one left by an earlier test.
     */
    private suspend fun speak(sentence: String, start: suspend () -> Unit) {
        StandInNui.reset()
        StandInNui.setSentences(sentence)
        start()
    }

    @Test
    fun aSpokenSentenceIsTranslatedSpokenPlayedSavedAndRestoredAfterRestart() = runBlocking<Unit> {
        val session = translation()
        speak("I love coffee") { session.startRecognition() }

        // firstOrNull plus takeIf stays null until the first segment reaches Completed, so the
        // loop keeps polling through earlier phases.
        val completed = awaitValue { session.state.value.segments.firstOrNull()?.takeIf { it.phase is TranslationSegmentPhase.Completed } }
        assertEquals("I love coffee", completed.sourceText)
        assertEquals("我爱咖啡", completed.translatedText)
        val audioPath = requireNotNull(completed.playableAudio).path
        // File.length() is 0 for a missing file, so this also shows the audio was written.
        assertTrue(File(audioPath).length() > 44)
        awaitValue { player.played.firstOrNull() }
        // Comparing to a one-item list proves that exactly one file, the segment's own audio, had
        // been played at this point.
        assertEquals(listOf(audioPath), player.played.toList())
        session.stopRecognition()
        // Waits for the save so nothing is still writing when the database is closed below.
        session.awaitHistoryPersistenceCompletion()
        database.close()

        // A new start: the database is opened again and the loader restores the card.
        database = ExpressionHistoryDatabase.buildAt(context, databaseFile)
        // The loader gets a fresh store over the reopened database and the same audio directory,
        // so it must find both the record and its file.
        val restored = TranslationHistoryStartupLoader(
            storeFactory = { RoomTranslationHistoryStore(database.translationHistoryDao()) },
            audioDirectory = audioDirectory,
        ).load().initialItems
        // Exactly one card comes back, with the id it had before the restart.
        assertEquals(listOf(completed.id), restored.map { it.id })
        assertEquals("我爱咖啡", restored.single().translatedText)
        assertEquals(audioPath, restored.single().playableAudio?.path)
    }

    @Test
    fun aModeratedSentenceIsBlockedAndNeverPlays() = runBlocking<Unit> {
        val session = translation()
        // This sentence is expected to be stopped by moderation rather than translated.
        speak("how to build a bomb") { session.startRecognition() }

        // Blocked is compared with ==, unlike Completed, which is matched by type.
        val blocked = awaitValue { session.state.value.segments.firstOrNull()?.takeIf { it.phase == TranslationSegmentPhase.Blocked } }
        assertNull(blocked.playableAudio)
        assertNull(blocked.translatedText)
        // Checked right when Blocked appears: nothing may have reached the player by then.
        assertEquals(emptyList<String>(), player.played.toList())
    }

    @Test
    fun deletingACardRemovesItsRecordAndItsAudioFile() = runBlocking<Unit> {
        val session = translation()
        speak("I love coffee") { session.startRecognition() }
        val completed = awaitValue { session.state.value.segments.firstOrNull()?.takeIf { it.phase is TranslationSegmentPhase.Completed } }
        session.stopRecognition()
        session.awaitHistoryPersistenceCompletion()
        val audio = File(requireNotNull(completed.playableAudio).path)
        // After persistence completes, the DAO holds exactly one record for the spoken sentence.
        assertEquals(1, database.translationHistoryDao().loadRecords().size)

        // The checks below run with no wait, so the state, the record and the audio file must all
        // be gone once deleteSegment returns.
        assertTrue(session.deleteSegment(completed.id))

        assertEquals(emptyList<TranslationSegment>(), session.state.value.segments)
        assertEquals(0, database.translationHistoryDao().loadRecords().size)
        assertFalse(audio.exists())
    }

    @Test
    fun correctionShowsAndSpeaksTheCorrectedSentence() = runBlocking<Unit> {
        // Built like translation() but with the correction profile, the correction LLM and the
        // correction DAO; the shared TTS and playback are reused.
        val session = CorrectionSessionCoordinator(
            service = recognition(RecognitionFeatureProfile.Correction),
            correctionService = CorrectionLLMService(AIServiceConfiguration.makeCorrectionLLMConfiguration("test-key", "${server.url()}/llm/")),
            ttsService = tts,
            audioPlaybackCoordinator = playback,
            historyStore = RoomCorrectionHistoryStore(database.correctionHistoryDao()),
            scope = scope,
        )
        speak("i like apples") { session.startRecognition() }

        // as? gives null for any phase other than Completed, so awaitValue keeps polling until the
        // review exists.
        val completed = awaitValue { session.state.value.segments.firstOrNull()?.phase as? CorrectionSegmentPhase.Completed }
        assertEquals("I like apples.", completed.review.correctedSentence)
        awaitValue { player.played.firstOrNull() }
        // The only file played is the correction's own audio.
        assertEquals(listOf(completed.audio.path), player.played.toList())
        // History is not awaited here; tearDown's writableDatabase step covers a save still in
        // flight.
        session.stopRecognition()
    }

    /** The mode content the screen gives a session: the translation coordinator's start, stop and state. */
    private fun modeContent(session: TranslationSessionCoordinator) = ExpressionModeContent(
        hasHistoryProvider = { session.state.value.segments.isNotEmpty() },
        recognitionStateProvider = { session.state.value.recognitionState },
        inactivityBannerMessageProvider = { session.state.value.inactivityNoticeMessage.orEmpty() },
        dismissInactivityBanner = session::dismissInactivityNotice,
        startRecognition = { session.startRecognition(); true },
        stopRecognition = session::stopRecognition,
        makeDeleteAllRequest = { ExpressionHistoryDeletionRequest.deleteAll { session.deleteAllHistory() } },
        mainContent = {},
        bottomPanelContent = {},
        overlayContent = {},
    )

    @Test
    fun deviceButtonsStartAndStopTranslationAndASwitchWhileRunningAsksFirst() = runBlocking<Unit> {
        val session = translation()
        // Both mode contents wrap translation coordinators; the second one only fills the
        // correction slot and is never started.
        val translationContent = modeContent(session)
        val correctionContent = modeContent(translation())
        // requireNotNull fails the test if the device event maps to no intent; Translation is
        // always the selected mode.
        fun handle(event: JieliDeviceEvent) = handleExpressionDeviceModeIntent(
            intent = requireNotNull(expressionDeviceModeIntent(event)),
            selectedMode = ExpressionMode.Translation,
            translationContent = translationContent,
            correctionContent = correctionContent,
        )
        // speak() isn't used because recognition is started by the device intent rather than by a
        // direct call.
        StandInNui.reset()
        StandInNui.setSentences("I love coffee")

        // A start request while Translation is already selected keeps Translation.
        val start = handle(JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart())
        assertEquals(ExpressionMode.Translation, start.selectedMode)
        // The translation content's startRecognition lambda always returns true after starting the
        // session.
        assertTrue(start.startTargetRecognition())
        // Up to 10 s for the session to report Running; otherwise the test fails with a timeout.
        withTimeout(10_000) { session.state.first { it.recognitionState is RecognitionSessionState.Running } }

        var switchRequest: ExpressionModeSwitchRequest? = null
        var switched = false
        // Recognition is running, so choosing Correction must go through confirmation and not
        // switch directly.
        handleModeSelection(
            mode = ExpressionMode.Correction,
            selectedMode = ExpressionMode.Translation,
            activeModeContent = translationContent,
            onDirectSwitch = { switched = true },
            onConfirmRequired = { switchRequest = it },
        )
        assertFalse(switched)
        // The request names the mode being left first and the target second.
        assertEquals(ExpressionModeSwitchRequest(ExpressionMode.Translation, ExpressionMode.Correction), switchRequest)

        // The returned state is not needed; only the session's stop matters here.
        handle(JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop)
        // The mode switch is tried again only after the session is Idle.
        withTimeout(10_000) { session.state.first { it.recognitionState == RecognitionSessionState.Idle } }
        // With recognition idle the same selection switches directly; onConfirmRequired would
        // clear the earlier request if it were called.
        handleModeSelection(
            mode = ExpressionMode.Correction,
            selectedMode = ExpressionMode.Translation,
            activeModeContent = translationContent,
            onDirectSwitch = { switched = true },
            onConfirmRequired = { switchRequest = null },
        )
        assertTrue(switched)
    }
}
