/*
 * Runs the vocabulary book end to end. A Room database sits in a per-test temp directory, playback
 * goes through AudioPlaybackCoordinator to FakePlayer, and VocabularyBookViewModel reads from the
 * same RoomVocabularyBookStore. Only the add tests build VocabularyAddService, which starts a
 * StandInServer that serves both the ECDICT entries and TTS audio. The other tests write rows
 * straight into the store with storeWord. They then watch the view model's StateFlows through
 * waits capped at five seconds. The view model is loaded before any assertion, and tearDown
 * releases its pieces in a fixed order.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.services.AIServiceConfiguration
import com.zalvoza.translator.services.audio.AppAudioPlaybackEvent
import com.zalvoza.translator.services.audio.AppAudioPlaying
import com.zalvoza.translator.services.audio.AudioPlaybackCoordinator
import com.zalvoza.translator.services.audio.AudioPlaybackToken
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.services.tts.TTSAudioFileStore
import com.zalvoza.translator.services.tts.TTSService
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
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
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/**
 * The vocabulary book as the app joins it: Room store, ECDICT lookups against the stand-in (which
 * reads Debian's WordNet), TTS through the stand-in (espeak-ng), playback through the coordinator.
 */
@RunWith(RobolectricTestRunner::class)
class VocabularyBookTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own directory,
     * database and audio files. tearDown deletes the directory.
     */
    private val directory: File = Files.createTempDirectory("vocabulary-test").toFile()
    /**
     * Playback, deletion and the TTS file store all share this root. Stored audio paths are
     * relative to directory (for example "VocabularyAudio/vocabulary-apple.wav"), so the two must
     * stay nested this way.
     */
    private val audioRoot = File(directory, "VocabularyAudio")
    private val database = VocabularyBookDatabase.buildAt(RuntimeEnvironment.getApplication(), File(directory, "VocabularyBook.db"))
    private val store = RoomVocabularyBookStore(database.vocabularyBookDao())
    private val player = FakePlayer()
    private val coordinator = AudioPlaybackCoordinator(player, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    private val playbackService = VocabularyPlaybackService(coordinator, audioRoot)
    /**
     * Thread-safe because toasts are added from coroutines on Dispatchers.Default while the test
     * thread reads the list in awaitTrue.
     */
    private val toasts = CopyOnWriteArrayList<String>()
    private val toastSink = object : AppToastSink {
        override fun show(toast: AppToastModel) {
            toasts += toast.message
        }
    }
    /**
     * The view model runs its work here. tearDown cancels it first so that no coroutine touches
     * the store after the database is closed.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only by addService. Tests that seed rows with storeWord never start a server, hence the
     * null-safe stop.
     */
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        // Order matters: cancel view-model work, close playback, close the database, stop the
        // server, and only then delete the files they might still be using.
        viewModelScope.cancel()
        playbackService.close()
        database.close()
        server?.stop()
        directory.deleteRecursively()
    }

    private fun addService(): VocabularyAddService {
        // Fails fast with a setup hint when the WordNet index is absent, rather than letting every
        // lookup fail as an unexplained DictionaryFailed.
        check(File("/usr/share/wordnet/index.noun").isFile) {
            "the dictionary stand-in needs WordNet: run scripts/install-deps.sh (apt-get install wordnet-base)"
        }
        // Port 0 lets the OS choose a free port. The real URL is read back with url() and also
        // stored so tearDown can stop the server. The dictionary base URL needs its trailing
        // slash, and TTS posts to the /tts/speech path on the same server.
        val server = StandInServer.start(0).also { server = it }
        return VocabularyAddService(
            store = store,
            dictionaryProvider = HttpEcdictDictionaryProvider("${server.url()}/"),
            ttsService = TTSService(
                configuration = AIServiceConfiguration.makeTTSConfiguration("test-key", "${server.url()}/tts/speech"),
                fileStore = TTSAudioFileStore(audioRoot),
            ),
        )
    }

    /**
     * Calls load() right away so presentation starts filling. Callers still await the row count
     * they expect, because loading finishes on viewModelScope.
     */
    private fun viewModel(
        readinessPresenter: JieliDeviceReadinessPresenting? = null,
        scenarioPracticeRequestHandler: ((ScenarioPracticeLLMRequest) -> Unit)? = null,
    ) = VocabularyBookViewModel(
        store = store,
        playbackService = playbackService,
        deletionService = VocabularyDeletionService(store, playbackService, audioRoot),
        toastSink = toastSink,
        scope = viewModelScope,
        readinessPresenter = readinessPresenter,
        scenarioPracticeRequestHandler = scenarioPracticeRequestHandler,
    ).also { it.load() }

    /**
     * StateFlow replays its current value, so first returns at once if the state already matches.
     * withTimeout turns a hang into a failure after 5 s.
     */
    private suspend fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
        withTimeout(5_000) { first(predicate) }

    /**
     * Polls every 10 ms for things that have no flow, such as the toast list or FakePlayer.played.
     */
    private suspend fun awaitTrue(condition: () -> Boolean) =
        withTimeout(5_000) { while (!condition()) delay(10) }

    /** A stored word whose audio file exists under the audio root, as the add service leaves it. */
    private suspend fun storeWord(word: String, isFavorite: Boolean = false, minute: Long = 0): VocabularyRecord {
        // FakePlayer only records paths and never decodes them, so 64 zero bytes are enough. The
        // file just has to exist for the deletion checks.
        val file = File(audioRoot, "vocabulary-$word.wav").apply {
            parentFile.mkdirs()
            writeBytes(ByteArray(64))
        }
        // Each minute step moves createdAt one minute later. The view model lists the newest
        // first, so minutes 1, 2 and 3 for apple, book and cat show as cat, book, apple.
        val time = Instant.parse("2024-01-01T00:00:00Z").plusSeconds(minute * 60)
        // The key equals the word, and the audio path is relative to directory, matching where the
        // file was written above. The record is upserted and then returned for id lookups.
        return VocabularyRecord(
            key = word,
            word = word,
            phonetic = null,
            translationSummary = "n. $word",
            translationLinesJson = """["n. $word"]""",
            rawEntryJson = """{"word":"$word","key":"$word"}""",
            audio = VocabularyAudioMetadata("VocabularyAudio/${file.name}", 0.5, null, null, null),
            isFavorite = isFavorite,
            createdAt = time,
            updatedAt = time,
        ).also { store.upsert(it) }
    }

    @Test
    fun addingAWordStoresItWithItsDefinitionAndAudio() = runBlocking {
        // Needs WordNet and a live StandInServer, because the definition and the audio both come
        // over HTTP.
        val service = addService()

        // "Apple" is stored under the key "apple", following the lowercasing that EcdictLookupKey
        // applies.
        val outcome = service.addVocabularyWord("Apple")

        assertTrue(outcome.toString(), outcome is VocabularyAddOutcome.Added)
        assertEquals("添加成功", outcome.toastModel().message)
        val record = store.findByKey("apple")!!
        assertEquals("apple", record.word)
        assertTrue(record.translationSummary, record.translationSummary.startsWith("n. fruit with red or yellow or green skin"))
        val audioPath = record.audio?.localRelativePath!!
        assertTrue(audioPath, audioPath.startsWith("VocabularyAudio/") && audioPath.endsWith(".wav"))
        // Any WAV of 44 bytes or fewer would be at most a bare header, so this proves that real
        // samples were written.
        assertTrue(File(directory, audioPath).length() > 44)
        assertTrue(record.audio!!.durationSeconds!! > 0.1)
        // A second add with different casing maps to the same key and reports AlreadyExists
        // instead of storing a duplicate.
        assertEquals(VocabularyAddOutcome.AlreadyExists, service.addVocabularyWord("apple"))
    }

    @Test
    fun aWordTheDictionaryLacksOrCannotKeyIsNotAdded() = runBlocking {
        val service = addService()

        // An unknown word reaches the dictionary and fails there. The CJK token has no key (see
        // EcdictLookupKeyTest) and is rejected before any lookup.
        val missing = service.addVocabularyWord("xyzzyq")
        val unsupported = service.addVocabularyWord("你好")

        assertEquals(VocabularyAddOutcome.DictionaryFailed, missing)
        assertEquals("添加失败", missing.toastModel().message)
        assertEquals(VocabularyAddOutcome.UnsupportedToken, unsupported)
        assertEquals("暂不支持加入该词", unsupported.toastModel().message)
        assertEquals(emptyList<VocabularyRecord>(), store.loadRecords())
        // Neither failure creates the audio root, so TTS is never reached and no files are
        // written.
        assertFalse(audioRoot.exists())
    }

    @Test
    fun favouritesFilterAndHiddenDefinitions() = runBlocking {
        storeWord("apple", isFavorite = true, minute = 1)
        storeWord("book", minute = 2)
        storeWord("cat", minute = 3)
        val viewModel = viewModel()
        val all = viewModel.presentation.await { it.rows.size == 3 }
        // Confirms the newest-first order set by the storeWord minutes.
        assertEquals(listOf("cat", "book", "apple"), all.rows.map { it.record.word })

        // rows[0] is cat, so favouriting it raises the count from 1 to 2. The test waits for that
        // before filtering.
        viewModel.toggleFavorite(all.rows[0])
        viewModel.presentation.await { it.favoriteCount == 2 }
        viewModel.selectFilter(VocabularyFilter.FAVORITES)
        viewModel.toggleDefinitionVisibility()

        val favourites = viewModel.presentation.value
        // Under FAVORITES only cat and apple remain, still newest first. allCount keeps counting
        // every stored word whatever the filter. Hiding definitions applies to all visible rows.
        assertEquals(listOf("cat", "apple"), favourites.rows.map { it.record.word })
        assertEquals(3, favourites.allCount)
        assertTrue(favourites.rows.all { it.isDefinitionHidden })
        // Leaving the screen resets the filter to ALL, bringing back all three rows.
        viewModel.handleExit()
        assertEquals(VocabularyFilter.ALL, viewModel.presentation.value.selectedFilter)
        assertEquals(3, viewModel.presentation.value.rows.size)
    }

    @Test
    fun detailStepsThroughTheVisibleRowsAndWraps() = runBlocking {
        storeWord("apple", minute = 1)
        storeWord("book", minute = 2)
        val viewModel = viewModel()
        val rows = viewModel.presentation.await { it.rows.size == 2 }.rows

        // rows[0] is book, the newer of the two words. The detail opens with its definition hidden
        // until it is toggled.
        viewModel.openDetail(rows[0])
        assertEquals("book", viewModel.detailPresentation.value!!.row.record.word)
        assertFalse(viewModel.detailPresentation.value!!.isDefinitionVisible)
        viewModel.toggleDetailDefinitionVisibility()
        assertEquals(listOf("n. book"), viewModel.detailPresentation.value!!.definitionLines.map { it.text })
        // Next moves to index 1 (apple). Next from the last row wraps to 0, and previous from 0
        // wraps back to 1.
        viewModel.goToNextDetail()
        assertEquals("apple", viewModel.detailPresentation.value!!.row.record.word)
        viewModel.goToNextDetail()
        assertEquals(0, viewModel.detailPresentation.value!!.currentIndex)
        viewModel.goToPreviousDetail()
        assertEquals(1, viewModel.detailPresentation.value!!.currentIndex)
        viewModel.closeDetail()
        assertNull(viewModel.detailPresentation.value)
    }

    @Test
    fun deletionAfterConfirmationAndClearingAllRemoveTheAudioFiles() = runBlocking {
        val apple = storeWord("apple", minute = 1)
        val book = storeWord("book", minute = 2)
        storeWord("cat", minute = 3)
        val viewModel = viewModel()
        val rows = viewModel.presentation.await { it.rows.size == 3 }.rows
        val appleFile = File(audioRoot, "vocabulary-apple.wav")

        // Requesting a deletion only stages the row in pendingDeletionRow. Cancelling drops it
        // without touching the store.
        viewModel.requestDeletion(rows.single { it.record.id == apple.id })
        viewModel.cancelDeletion()
        assertNull(viewModel.pendingDeletionRow.value)
        viewModel.requestDeletion(rows.single { it.record.id == apple.id })
        viewModel.confirmDeletion()
        viewModel.presentation.await { it.rows.size == 2 }

        // Confirming removes only apple's row and audio file; book's file stays. The toast arrives
        // asynchronously, so it is polled.
        assertFalse(appleFile.exists())
        assertTrue(File(audioRoot, "vocabulary-${book.word}.wav").exists())
        awaitTrue { "删除成功" in toasts }

        // Clearing from settings empties the store and the audio root. list() being non-null shows
        // the directory itself remains.
        val feature = VocabularyBookFeature(viewModel, playbackService, VocabularyDeletionService(store, playbackService, audioRoot))
        assertTrue(feature.clearAllForSettings())
        viewModel.presentation.await { it.rows.isEmpty() }
        assertEquals(emptyList<String>(), audioRoot.list()!!.toList())
    }

    @Test
    fun playbackWaitsForTheDeviceAndEndsWithTheAudio() = runBlocking {
        storeWord("apple")
        val readiness = HeldReadiness()
        val viewModel = viewModel(readinessPresenter = readiness)
        val row = viewModel.presentation.await { it.rows.size == 1 }.rows.single()

        viewModel.togglePlayback(row)
        // The PlaybackAction trigger is recorded, and nothing reaches the player until release
        // runs the stored continuation.
        assertEquals(JieliDeviceReadinessTrigger.PlaybackAction, readiness.trigger)
        assertTrue(player.played.isEmpty())
        readiness.release()

        viewModel.presentation.await { it.rows.single().isPlaying }
        awaitTrue { player.played.isNotEmpty() }
        // The player gets the file under audioRoot, not the record's relative path.
        assertEquals(File(audioRoot, "vocabulary-apple.wav").path, player.played.single().first)
        // The Finished event ends playback: the row stops playing and playingRecordId is cleared.
        player.finishLast()
        viewModel.presentation.await { !it.rows.single().isPlaying }
        assertNull(playbackService.playingRecordId)
    }

    @Test
    fun aScenarioPracticeIsRequestedFromAWordsActions() = runBlocking {
        storeWord("apple")
        val requests = CopyOnWriteArrayList<ScenarioPracticeLLMRequest>()
        val viewModel = viewModel(scenarioPracticeRequestHandler = { requests += it })
        val row = viewModel.presentation.await { it.rows.size == 1 }.rows.single()

        // Opening a word's actions stages it in pendingActionRow. Generating from there clears the
        // row, presents the generation dialog and calls the handler once.
        viewModel.requestActions(row)
        viewModel.generateScenarioPracticeFromActions()

        viewModel.isScenarioPracticeGenerationDialogPresented.await { it }
        assertNull(viewModel.pendingActionRow.value)
        // The request is built from the stored word "apple", its summary "n. apple" and the
        // VocabularyBook source.
        assertEquals(
            ScenarioPracticeLLMRequest("apple", "apple", "n. apple", ScenarioPracticeLLMRequest.Source.VocabularyBook),
            requests.single(),
        )
    }

    /**
     * Plays nothing. It records each path with its token and reports Started at once, on the
     * calling thread. stopPlayback reports Stopped for the last path, and finishLast reports
     * Finished to simulate the audio ending.
     */
    private class FakePlayer : AppAudioPlaying {
        override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null
        val played = CopyOnWriteArrayList<Pair<String, AudioPlaybackToken>>()

        override fun playAudio(filePath: String, token: AudioPlaybackToken, playbackTraceID: String?) {
            played += filePath to token
            onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Started(filePath, token))
        }

        override fun stopPlayback() {
            played.lastOrNull()?.let { (path, token) -> onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Stopped(path, token)) }
        }

        fun finishLast() {
            val (path, token) = played.last()
            onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Finished(path, token))
        }
    }

    /** A device that is not ready until release() is called. */
    private class HeldReadiness : JieliDeviceReadinessPresenting {
        /**
         * Never emits, so no disconnection ever reaches the view model.
         */
        override val deviceDisconnectedEvents = MutableSharedFlow<Unit>()
        var trigger: JieliDeviceReadinessTrigger? = null
        /**
         * Null means ready, so storing a continuation makes isReady false until release.
         */
        private var continuation: (() -> Unit)? = null

        override fun isReady(): Boolean = continuation == null
        /**
         * Always allows, so the only gate this fake applies is performWhenReady.
         */
        override suspend fun canProceed(trigger: JieliDeviceReadinessTrigger): Boolean = true
        override fun performWhenReady(trigger: JieliDeviceReadinessTrigger, continuation: () -> Unit) {
            this.trigger = trigger
            this.continuation = continuation
        }

        /**
         * The continuation runs while isReady still reports false. It is cleared only afterwards.
         */
        fun release() {
            continuation?.invoke()
            continuation = null
        }
    }
}
