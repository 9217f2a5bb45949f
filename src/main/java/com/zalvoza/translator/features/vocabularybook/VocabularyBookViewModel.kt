/*
 * Drives the vocabulary book screen. It caches records loaded from the store, rebuilds the
 * filtered rows and the open detail from them, and exposes each piece of UI state as a StateFlow.
 * Every change ends in publishPresentation, which recomputes rows and counts and then the detail,
 * so the detail index always points into the rows just published. Store writes, deletions and
 * playback run as coroutines in the given scope, reload records afterwards and report failures as
 * toasts. The action sheet, the delete confirmation and the scenario practice dialog hand a row
 * from one to the next.
 */
package com.zalvoza.translator.features.vocabularybook

import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.services.llm.scenariopracticellm.ScenarioPracticeLLMRequest
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class VocabularyBookViewModel(
    private val store: VocabularyBookStore,
    private val playbackService: VocabularyPlaybackService,
    private val deletionService: VocabularyDeletionService,
    private val toastSink: AppToastSink,
    private val scope: CoroutineScope,
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val networkPreflightPresenter: NetworkPreflightPresenter? = null,
    private val scenarioPracticeRequestHandler: ((ScenarioPracticeLLMRequest) -> Unit)? = null,
    private val now: () -> Instant = { Instant.now() },
) {
    // Only the filter and definition-hiding choices are set directly here; rows and counts are
    // overwritten on every publish.
    private val _presentation = MutableStateFlow(VocabularyBookPresentation())
    val presentation: StateFlow<VocabularyBookPresentation> = _presentation.asStateFlow()
    // Row whose action sheet is open; null means no sheet.
    private val _pendingActionRow = MutableStateFlow<VocabularyPresentationRow?>(null)
    val pendingActionRow: StateFlow<VocabularyPresentationRow?> = _pendingActionRow.asStateFlow()
    // Row awaiting delete confirmation, set directly or moved over from the action sheet, and
    // cleared before the delete runs.
    private val _pendingDeletionRow = MutableStateFlow<VocabularyPresentationRow?>(null)
    val pendingDeletionRow: StateFlow<VocabularyPresentationRow?> = _pendingDeletionRow.asStateFlow()
    private val _isScenarioPracticeGenerationDialogPresented = MutableStateFlow(false)
    val isScenarioPracticeGenerationDialogPresented: StateFlow<Boolean> =
        _isScenarioPracticeGenerationDialogPresented.asStateFlow()
    // Derived from selectedDetailRecordId and the current rows; null when no detail is open or the
    // selected record is no longer visible.
    private val _detailPresentation = MutableStateFlow<VocabularyDetailPresentation?>(null)
    val detailPresentation: StateFlow<VocabularyDetailPresentation?> = _detailPresentation.asStateFlow()

    // Last successful store load; a failed load leaves it unchanged, so the old rows stay on
    // screen.
    private var records: List<VocabularyRecord> = emptyList()
    private var selectedDetailRecordId: String? = null
    private var isDetailDefinitionVisible: Boolean = false

    init {
        // Republishes on every change of the playing record, so each row's isPlaying flag follows
        // the playback service.
        scope.launch {
            playbackService.playingRecordIdState.collect {
                publishPresentation()
            }
        }
    }

    fun load() {
        scope.launch {
            loadRecords()
        }
    }

    fun selectFilter(filter: VocabularyFilter) {
        _presentation.value = _presentation.value.copy(selectedFilter = filter)
        publishPresentation()
    }

    fun toggleDefinitionVisibility() {
        _presentation.value = _presentation.value.copy(
            isDefinitionHidden = !_presentation.value.isDefinitionHidden,
        )
        publishPresentation()
    }

    fun toggleFavorite(row: VocabularyPresentationRow) {
        scope.launch {
            try {
                val shouldFavorite = !row.record.isFavorite
                // Computed before the write and reload, while the row is still visible; once it is
                // unfavorited under the favorites filter, its neighbours could no longer be found.
                val replacementDetailRecordId = replacementDetailRecordIdAfterRemoving(row)
                store.updateFavorite(
                    key = row.record.key,
                    isFavorite = shouldFavorite,
                    updatedAt = now(),
                )
                // Only unfavoriting the open record under the favorites filter removes it from
                // view; the detail then moves to a neighbour instead of closing.
                if (
                    row.record.id == selectedDetailRecordId &&
                    _presentation.value.selectedFilter == VocabularyFilter.FAVORITES &&
                    !shouldFavorite
                ) {
                    stopPlaybackIfNeeded()
                    selectedDetailRecordId = replacementDetailRecordId
                    isDetailDefinitionVisible = false
                }
                loadRecords()
            } catch (_: Throwable) {
                showToast("收藏更新失败", AppToastStyle.Error)
            }
        }
    }

    fun togglePlayback(row: VocabularyPresentationRow) {
        // A playing row acts as a stop button, and the stop outcome gets the same handling as a
        // play outcome.
        if (row.isPlaying) {
            scope.launch {
                val outcome = playbackService.stop()
                applyPlaybackOutcome(outcome)
            }
            return
        }

        // Without a readiness presenter, playback starts at once; otherwise the start is handed to
        // performWhenReady as a callback under the PlaybackAction trigger.
        val presenter = readinessPresenter
        if (presenter == null) {
            scope.launch {
                startPlayback(row)
            }
        } else {
            presenter.performWhenReady(JieliDeviceReadinessTrigger.PlaybackAction) {
                scope.launch {
                    startPlayback(row)
                }
            }
        }
    }

    // Resets the filter to ALL, stops any playback and republishes; the detail selection and
    // pending rows are left as they are.
    fun handleExit() {
        _presentation.value = _presentation.value.copy(
            selectedFilter = VocabularyFilter.ALL,
        )
        if (playbackService.playingRecordId != null) {
            playbackService.stop()
        }
        publishPresentation()
    }

    fun requestDeletion(row: VocabularyPresentationRow) {
        _pendingDeletionRow.value = row
    }

    fun requestActions(row: VocabularyPresentationRow) {
        _pendingActionRow.value = row
    }

    fun cancelActions() {
        _pendingActionRow.value = null
    }

    // Closes the action sheet and moves its row into delete confirmation; does nothing if no sheet
    // is open.
    fun requestDeletionFromActions() {
        val row = _pendingActionRow.value ?: return
        _pendingActionRow.value = null
        _pendingDeletionRow.value = row
    }

    fun cancelDeletion() {
        _pendingDeletionRow.value = null
    }

    fun confirmDeletion() {
        // Clearing the pending row first means a second confirm returns early while the delete is
        // still running.
        val row = _pendingDeletionRow.value ?: return
        _pendingDeletionRow.value = null
        // Taken synchronously from the rows visible now, before the deletion and reload remove the
        // row.
        val replacementDetailRecordId = replacementDetailRecordIdAfterRemoving(row)

        scope.launch {
            try {
                deletionService.delete(row.record)
                if (row.record.id == selectedDetailRecordId) {
                    selectedDetailRecordId = replacementDetailRecordId
                    isDetailDefinitionVisible = false
                }
                loadRecords()
                // The success toast follows the reload; if the reload fails, its error toast
                // appears first.
                showToast("删除成功", AppToastStyle.Success)
            } catch (_: Throwable) {
                showToast("删除失败", AppToastStyle.Error)
            }
        }
    }

    fun openDetail(row: VocabularyPresentationRow) {
        // Every open, close or move of the detail stops current playback and hides the detail
        // definition again.
        stopPlaybackIfNeeded()
        selectedDetailRecordId = row.record.id
        isDetailDefinitionVisible = false
        publishPresentation()
    }

    fun closeDetail() {
        stopPlaybackIfNeeded()
        selectedDetailRecordId = null
        isDetailDefinitionVisible = false
        publishPresentation()
    }

    fun toggleDetailDefinitionVisibility() {
        if (selectedDetailRecordId == null) return
        isDetailDefinitionVisible = !isDetailDefinitionVisible
        publishPresentation()
    }

    fun goToPreviousDetail() {
        val detail = _detailPresentation.value ?: return
        if (!detail.canGoPrevious) return
        stopPlaybackIfNeeded()
        // Wraps around: with 3 rows and currentIndex 0, (0 - 1 + 3) % 3 gives 2, the last row;
        // adding totalCount keeps the left operand non-negative.
        val nextIndex = (detail.currentIndex - 1 + detail.totalCount) % detail.totalCount
        // This index is valid because the detail was built from these same rows.
        selectedDetailRecordId = _presentation.value.rows[nextIndex].record.id
        isDetailDefinitionVisible = false
        publishPresentation()
    }

    fun goToNextDetail() {
        val detail = _detailPresentation.value ?: return
        if (!detail.canGoNext) return
        stopPlaybackIfNeeded()
        // With 3 rows and currentIndex 2, (2 + 1) % 3 gives 0, wrapping to the first row.
        val nextIndex = (detail.currentIndex + 1) % detail.totalCount
        selectedDetailRecordId = _presentation.value.rows[nextIndex].record.id
        isDetailDefinitionVisible = false
        publishPresentation()
    }

    fun requestDetailDeletion() {
        val row = _detailPresentation.value?.row ?: return
        requestDeletion(row)
    }

    fun generateScenarioPracticeFromActions() {
        val row = _pendingActionRow.value ?: return
        // The action sheet closes even when the word is blank and no request is made.
        _pendingActionRow.value = null
        val request = makeScenarioPracticeRequest(row) ?: return
        scope.launch {
            // The dialog opens only after both gates pass, whether or not a request handler was
            // supplied.
            if (!canProceedScenarioPracticeGeneration()) return@launch
            scenarioPracticeRequestHandler?.invoke(request)
            _isScenarioPracticeGenerationDialogPresented.value = true
        }
    }

    fun dismissScenarioPracticeGenerationDialog() {
        _isScenarioPracticeGenerationDialogPresented.value = false
    }

    private suspend fun startPlayback(row: VocabularyPresentationRow) {
        val outcome = playbackService.play(row.record)
        applyPlaybackOutcome(outcome)
    }

    private suspend fun applyPlaybackOutcome(outcome: VocabularyPlaybackOutcome) {
        // Only Failed gets a toast; every outcome is followed by a reload.
        if (outcome == VocabularyPlaybackOutcome.Failed) {
            showToast("音频播放失败", AppToastStyle.Error)
        }
        loadRecords()
    }

    private suspend fun loadRecords() {
        try {
            records = store.loadRecords()
            publishPresentation()
        } catch (_: Throwable) {
            showToast("生词本加载失败", AppToastStyle.Error)
        }
    }

    private fun publishPresentation() {
        val snapshot = _presentation.value
        val allRows = records.map { record ->
            VocabularyPresentationRow(
                record = record,
                translationLines = decodeTranslationLines(record.translationLinesJson),
                isDefinitionHidden = snapshot.isDefinitionHidden,
                isPlaying = playbackService.playingRecordId == record.id,
            )
        }
        // Counts come from all rows under either filter: 5 records with 2 favorites under
        // FAVORITES give 2 rows, allCount 5 and favoriteCount 2.
        val visibleRows = when (snapshot.selectedFilter) {
            VocabularyFilter.ALL -> allRows
            VocabularyFilter.FAVORITES -> allRows.filter { it.record.isFavorite }
        }
        _presentation.value = snapshot.copy(
            rows = visibleRows,
            allCount = allRows.size,
            favoriteCount = allRows.count { it.record.isFavorite },
        )
        publishDetailPresentation()
    }

    private fun stopPlaybackIfNeeded() {
        if (playbackService.playingRecordId == null) return
        playbackService.stop()
    }

    // Malformed JSON gives that record no lines rather than failing the whole publish.
    private fun decodeTranslationLines(json: String): List<String> {
        return try {
            vocabularyBookJson.decodeFromString<List<String>>(ListSerializer(String.serializer()), json)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // Device readiness is checked before the network preflight; a missing presenter skips its
    // check, and the first refusal stops the rest.
    private suspend fun canProceedScenarioPracticeGeneration(): Boolean {
        readinessPresenter?.let { presenter ->
            if (!presenter.canProceed(JieliDeviceReadinessTrigger.ScenarioPracticeEntry)) {
                return false
            }
        }
        networkPreflightPresenter?.let { presenter ->
            if (!presenter.canProceed(ScenarioPracticeNetworkRequiredFeatureName)) {
                return false
            }
        }
        return true
    }

    // Blank or whitespace-only words give null; the trimmed word is both the source text and the
    // selected word.
    private fun makeScenarioPracticeRequest(row: VocabularyPresentationRow): ScenarioPracticeLLMRequest? {
        val trimmedWord = row.record.word.trim()
        if (trimmedWord.isEmpty()) return null
        return ScenarioPracticeLLMRequest(
            sourceText = trimmedWord,
            selectedWord = trimmedWord,
            referenceText = referenceText(row),
            source = ScenarioPracticeLLMRequest.Source.VocabularyBook,
        )
    }

    // An empty list definition becomes null, so the request carries no reference text.
    private fun referenceText(row: VocabularyPresentationRow): String? {
        val text = row.listDefinitionText
        return if (text.isNotEmpty()) text else null
    }

    private fun publishDetailPresentation() {
        val selectedId = selectedDetailRecordId ?: run {
            _detailPresentation.value = null
            return
        }
        val rows = _presentation.value.rows
        val index = rows.indexOfFirst { it.record.id == selectedId }
        // The selected record was deleted or filtered out, so the selection is dropped and the
        // detail closes.
        if (index < 0) {
            selectedDetailRecordId = null
            _detailPresentation.value = null
            return
        }
        val row = rows[index]
        // Both directions are enabled whenever more than one row exists, because moves wrap
        // around; a single row disables both.
        _detailPresentation.value = VocabularyDetailPresentation(
            row = row,
            currentIndex = index,
            totalCount = rows.size,
            isDefinitionVisible = isDetailDefinitionVisible,
            canGoPrevious = rows.size > 1,
            canGoNext = rows.size > 1,
            definitionLines = makeDetailDefinitionLines(row),
        )
    }

    // Picks the detail record to show once the given row is gone: the next row, else the previous one.
    private fun replacementDetailRecordIdAfterRemoving(row: VocabularyPresentationRow): String? {
        // For any row other than the open one, or a row not among the visible rows, the selection
        // is kept; with rows a, b, c and c open, removing c gives b, and a lone row gives null.
        if (row.record.id != selectedDetailRecordId) return selectedDetailRecordId
        val rows = _presentation.value.rows
        val index = rows.indexOfFirst { it.record.id == row.record.id }
        if (index < 0) return selectedDetailRecordId
        return when {
            index < rows.size - 1 -> rows[index + 1].record.id
            index > 0 -> rows[index - 1].record.id
            else -> null
        }
    }

    private fun makeDetailDefinitionLines(row: VocabularyPresentationRow): List<VocabularyDetailDefinitionLine> {
        return row.translationLines.mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) null else VocabularyDetailDefinitionLine(trimmed)
        }
    }

    private fun showToast(message: String, style: AppToastStyle) {
        toastSink.show(
            AppToastModel(
                message = message,
                style = style,
                accessory = AppToastAccessory.None,
                durationNanoseconds = AppToastDurations.Standard,
            ),
        )
    }

    companion object {
        private const val ScenarioPracticeNetworkRequiredFeatureName = "生成情景练习"
    }
}

/**
 * Maps each add outcome to a standard-duration toast with no accessory: success for Added, info
 * for AlreadyExists, and error for the two failures.
 */
fun VocabularyAddOutcome.toastModel(): AppToastModel =
    when (this) {
        is VocabularyAddOutcome.Added ->
            AppToastModel(
                "添加成功",
                AppToastStyle.Success,
                AppToastAccessory.None,
                AppToastDurations.Standard,
            )

        VocabularyAddOutcome.AlreadyExists ->
            AppToastModel(
                "该单词已在生词本中",
                AppToastStyle.Info,
                AppToastAccessory.None,
                AppToastDurations.Standard,
            )

        VocabularyAddOutcome.UnsupportedToken ->
            AppToastModel(
                "暂不支持加入该词",
                AppToastStyle.Error,
                AppToastAccessory.None,
                AppToastDurations.Standard,
            )

        VocabularyAddOutcome.DictionaryFailed ->
            AppToastModel(
                "添加失败",
                AppToastStyle.Error,
                AppToastAccessory.None,
                AppToastDurations.Standard,
            )
    }
