/*
 * Holds the Compose-observable state of a textbook word screen: loading the list, moving between
 * words, revealing details, toggling favorites and deciding when to show exit feedback. load()
 * fetches and checks the words, shuffles them for a whole-textbook recite, then hands them to the
 * optional playback controller, whose callbacks write the index and updated words back here.
 * Favorites live in a local set that a revision counter and a pending set guard, so a refresh
 * racing a toggle cannot overwrite the toggle's result. Viewed words are tracked by bizId for exit
 * feedback and reported once per unit and word key.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.features.textbooks.reporting.TextbookWordView
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * playbackScope must be non-null whenever audioPlayer is given, because building the playback
 * controller calls checkNotNull on it.
 */
class TextbookWordsState(
    val route: TextbookWordRoute,
    private val service: TextbookWordsService,
    private val favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    audioPlayer: TextbookAudioPlaying? = null,
    mediaService: TextbookMediaService = HttpTextbookService(),
    playbackScope: CoroutineScope? = null,
    private val shuffleWords: (List<TextbookWord>) -> List<TextbookWord> = ::shuffledTextbookWords,
    private val toastSink: AppToastSink? = null,
    private val deviceSession: TextbookDeviceSession? = null,
    private val learningReporter: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    var words by mutableStateOf<List<TextbookWord>>(emptyList())
        private set
    var index by mutableIntStateOf(0)
        private set
    var mode by mutableStateOf(route.mode)
        private set
    var revealed by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var favoriteError by mutableStateOf<String?>(null)
        private set
    /**
     * Pending and favorite sets are keyed by wordText, not id, so two words with the same text
     * share their favorite status.
     */
    private var pendingFavorites by mutableStateOf(setOf<String>())
    private var favoriteWords by mutableStateOf(setOf<String>())
    /**
     * Not observable state; it only lets refreshFavorites detect that a toggle began or finished
     * while its fetch was running.
     */
    private var favoriteRevision = 0
    /**
     * Set only after a successful fetch; later load calls just refresh favorites instead of
     * refetching.
     */
    private var loaded = false
    /**
     * Holds bizId values, so its size is the viewed count shown in exit feedback.
     */
    private var viewedWordIds by mutableStateOf(setOf<String>())
    /**
     * Plain set that is never cleared, so a restart from exit feedback does not report the same
     * word twice.
     */
    private val reportedWordKeys = mutableSetOf<String>()
    var showsExitFeedback by mutableStateOf(false)
        private set

    /**
     * Exists only when an audio player is supplied. Index changes from the controller clear the
     * reveal only when the index actually moves, then count as a viewed word; without a device
     * session, playback may always start.
     */
    val playback = audioPlayer?.let {
        TextbookPlaybackController(
            player = it,
            media = mediaService,
            scope = checkNotNull(playbackScope),
            onIndexChanged = { value ->
                if (index != value) revealed = false
                index = value
                recordViewedWord()
            },
            onWordUpdated = { word ->
                words = words.map { if (it.id == word.id) word else it }
            },
            canStartPlayback = { deviceSession?.canContinuePlayback() ?: true },
            onPlaybackFailed = {
                toastSink?.show(
                    AppToastModel(
                        "播放失败，请稍后再试",
                        AppToastStyle.Error,
                        AppToastAccessory.None,
                        1_500_000_000,
                    ),
                )
            },
            requestPlayback = deviceSession?.let { session -> suspend { session.requestPlayback() } },
        )
    }

    /**
     * The session gets the controller and a callback that hides exit feedback; close() later
     * detaches it.
     */
    init {
        val controller = playback
        val session = deviceSession
        if (controller != null && session != null) {
            session.attach(controller) { dismissExitFeedback() }
        }
    }

    val current: TextbookWord? get() = words.getOrNull(index)
    val detailsVisible: Boolean
        get() = mode != TextbookWordMode.Recite || revealed
    /**
     * In a single-unit scope outside playback, navigation wraps around, so moving back is allowed
     * even at index 0.
     */
    val canPrevious: Boolean
        get() = current != null && (wrapsAtPlanBoundary || index > 0)
    /**
     * With wrapping, next stays enabled on the last word: with 5 words, index 4 moves to (4 + 1) %
     * 5 = 0.
     */
    val canNext: Boolean
        get() = current != null && (wrapsAtPlanBoundary || index + 1 < words.size)
    /**
     * True only when navigation does not wrap and the index sits on the final word.
     */
    val isLastWord: Boolean
        get() = current != null && !wrapsAtPlanBoundary && index + 1 >= words.size
    val isFavoriteUpdating: Boolean
        get() = current?.wordText?.let(pendingFavorites::contains) == true
    val isFavorite: Boolean
        get() = current?.wordText?.let(favoriteWords::contains) == true
    /**
     * Recite with no unit id means reciting the whole textbook, the only case that shuffles and
     * offers exit feedback.
     */
    val isReciteAll: Boolean
        get() = route.mode == TextbookWordMode.Recite && route.scope.request.unitId == null
    /**
     * Example: 3 distinct words viewed out of 10 gives TextbookExitFeedback(3, 10).
     */
    val exitFeedback: TextbookExitFeedback?
        get() = if (isReciteAll && words.isNotEmpty()) {
            TextbookExitFeedback(viewedWordIds.size, words.size)
        } else {
            null
        }

    suspend fun load() {
        if (loaded) {
            refreshFavorites()
            return
        }
        // Stops a second concurrent call from fetching while one is already in flight.
        if (isLoading) return
        isLoading = true
        error = null
        // Captured before the fetch; auto-play below runs only if no disconnect changed the
        // version during the load.
        val bleDisconnectVersion = deviceSession?.disconnectVersion
        try {
            val response = service.fetchWords(route.scope.request)
            // Each failed check throws and lands in the generic catch, showing the retry message
            // instead of words from another unit or with duplicate ids.
            check(response.words.all { route.scope.request.unitId == null || it.unitId == route.scope.request.unitId })
            check(response.words.map { it.id }.toSet().size == response.words.size)
            words = if (route.mode == TextbookWordMode.Recite && route.scope.request.unitId == null) {
                shuffleWords(response.words)
            } else {
                response.words
            }
            index = 0
            revealed = false
            loaded = true
            recordViewedWord()
            refreshFavorites()
            playback?.setWords(words)
            if (
                route.mode == TextbookWordMode.Playback &&
                bleDisconnectVersion == deviceSession?.disconnectVersion
            ) {
                playback?.play(0, TextbookPlaybackPart.Combined)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            error = "加载失败，点击重试"
        } finally {
            isLoading = false
        }
    }

    suspend fun toggleFavorite() {
        val word = current ?: return
        // Ignores repeat taps while a request for the same word text is still running.
        if (word.wordText in pendingFavorites) return
        favoriteRevision++
        pendingFavorites = pendingFavorites + word.wordText
        favoriteError = null
        try {
            // The direction comes from a fresh service query rather than the local set, so it
            // follows the server's current state.
            val shouldFavorite = word.wordText !in favoriteService.favoriteWords()
            val response = favoriteService.setFavorite(
                TextbookFavoriteRequest(
                    textbookId = route.scope.request.textbookId,
                    wordId = word.id,
                    isFavorite = shouldFavorite,
                    word = word,
                ),
            )
            check(response.wordId == word.id)
            // Second bump so a refresh that started during the request still sees a changed
            // revision and discards its older result.
            favoriteRevision++
            favoriteWords = if (response.isFavorite) {
                favoriteWords + word.wordText
            } else {
                favoriteWords - word.wordText
            }
            if (response.isFavorite) {
                toastSink?.showSuccess("收藏成功！可在「生词本」中查看")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: TextbookFavoriteUnavailable) {
            favoriteError = "收藏服务不可用"
        } catch (_: Exception) {
            favoriteError = "收藏操作失败，请重试"
        } finally {
            // Runs on success and failure, so the word can always be toggled again.
            pendingFavorites = pendingFavorites - word.wordText
        }
    }

    suspend fun refreshFavorites() {
        val revision = favoriteRevision
        try {
            val favorites = favoriteService.favoriteWords()
            // Ignore the result if a favorite toggle started or finished meanwhile.
            if (revision == favoriteRevision && pendingFavorites.isEmpty()) {
                favoriteWords = favorites
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            favoriteError = "收藏状态加载失败，请重试"
        }
    }

    fun clearFavoriteError() {
        favoriteError = null
    }

    fun selectMode(value: TextbookWordMode) {
        // A playback route keeps its mode, and no route can switch into playback.
        if (route.mode == TextbookWordMode.Playback || value == TextbookWordMode.Playback) return
        if (value == mode) return
        playback?.stop()
        mode = value
        revealed = false
        reportViewedWordIfVisible()
    }

    fun reveal() {
        if (current == null) return
        revealed = true
        reportViewedWordIfVisible()
    }

    fun previous() {
        if (!canPrevious) return
        playback?.stop()
        // Adding words.size keeps the remainder non-negative: index 0 of 5 gives (0 + 5 - 1) % 5 =
        // 4. canPrevious guarantees the list is not empty.
        index = (index + words.size - 1) % words.size
        revealed = false
        recordViewedWord()
    }

    fun next() {
        if (!canNext) return
        playback?.stop()
        index = (index + 1) % words.size
        revealed = false
        recordViewedWord()
    }

    /**
     * Returns true only when the caller should leave the screen; playback mode and an empty list
     * never finish here.
     */
    fun nextOrComplete(): Boolean {
        if (mode == TextbookWordMode.Playback || current == null) return false
        if (canNext) {
            next()
            return false
        }
        return requestBack()
    }

    fun requestBack(): Boolean {
        // true lets the caller leave; in whole-textbook recite it shows exit feedback instead, and
        // returns false whenever feedback was shown.
        if (!isReciteAll) return true
        return !presentExitFeedback()
    }

    fun dismissExitFeedback() {
        showsExitFeedback = false
    }

    fun continueFromExitFeedback() {
        // Only complete feedback restarts the session; otherwise the dialog just closes and the
        // position is kept.
        exitFeedback?.takeIf(TextbookExitFeedback::isComplete)?.let {
            playback?.stop()
            if (isReciteAll) {
                // A restarted whole-textbook recite gets a fresh order and is forced back to
                // Recite mode.
                words = shuffleWords(words)
                mode = TextbookWordMode.Recite
            }
            index = 0
            revealed = false
            viewedWordIds = emptySet()
            recordViewedWord()
            // The controller is given the reshuffled list so its indexes match this state's list.
            playback?.setWords(words)
        }
        showsExitFeedback = false
    }

    fun pronounce(example: Boolean) {
        playback?.play(
            index,
            if (example) TextbookPlaybackPart.Example else TextbookPlaybackPart.Word,
        )
    }

    fun togglePlayback() {
        playback?.toggle(index)
    }

    /**
     * Detaches before closing so the session no longer holds the closed controller.
     */
    fun close() {
        playback?.let { controller ->
            deviceSession?.detach(controller)
            controller.close()
        }
    }

    private fun recordViewedWord() {
        // Playback mode neither counts nor reports views, even when the controller changes the
        // index.
        if (mode == TextbookWordMode.Playback) return
        current?.let { viewedWordIds = viewedWordIds + it.bizId }
        reportViewedWordIfVisible()
    }

    private fun presentExitFeedback(): Boolean {
        if (exitFeedback == null) return false
        playback?.stop()
        showsExitFeedback = true
        return true
    }

    private val wrapsAtPlanBoundary: Boolean
        get() = route.scope.request.unitId != null && mode != TextbookWordMode.Playback

    private fun reportViewedWordIfVisible() {
        if (mode == TextbookWordMode.Playback || !detailsVisible) return
        val word = current ?: return
        // The key joins unit and word ids, so the same word in two units is reported once per
        // unit.
        val key = "${word.unitId}:${word.wordBizId}"
        if (key in reportedWordKeys) return
        // A word whose unit is missing from the route scope is skipped without storing its key, so
        // it is checked again on each later view.
        val unit = route.scope.units.firstOrNull { candidate -> candidate.id == word.unitId } ?: return
        reportedWordKeys.add(key)
        learningReporter.reportWordViewed(
            TextbookWordView(
                textbookId = route.scope.request.textbookId,
                textbookName = route.scope.textbookName,
                unitId = word.unitId,
                unitName = unit.name,
                wordId = word.wordBizId,
                unitTotalWords = unit.wordCount,
            ),
        )
    }
}
