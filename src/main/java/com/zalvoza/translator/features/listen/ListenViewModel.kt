/*
 * Runs the listen tab: it loads filter dimensions and cursor-paged album lists into one
 * ListenUiState flow, loads whole albums for the detail screen, and drives a shared playback
 * controller. At init the controller is told that sources must be prepared here. Each snapshot it
 * emits is first saved as the last-played ref, then passed to onPlaybackStateChanged, which
 * fetches a URL or a cached file for the current track and prefetches the next one. Network calls
 * go through one-shot rate-limit and transient retries. Failures map through ListenErrorPolicy to
 * toasts, and a failed track stops playback instead of skipping. Each concern has its own job
 * field, which is cancelled and replaced when that concern is requested again.
 */
package com.zalvoza.translator.features.listen

import com.zalvoza.translator.features.listen.audio.ListenAudioMaterializing
import com.zalvoza.translator.features.listen.persistence.EmptyListenFilterStore
import com.zalvoza.translator.features.listen.persistence.EmptyListenLastPlayedStore
import com.zalvoza.translator.features.listen.persistence.ListenErrorAction
import com.zalvoza.translator.features.listen.persistence.ListenErrorPolicy
import com.zalvoza.translator.features.listen.persistence.ListenFilterStore
import com.zalvoza.translator.features.listen.persistence.ListenLastPlayedRef
import com.zalvoza.translator.features.listen.persistence.ListenLastPlayedStore
import com.zalvoza.translator.features.listen.persistence.ListenRequestError
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessTrigger
import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastSink
import com.zalvoza.translator.shared.AppToastStyle
import com.zalvoza.translator.shared.observability.AppLogDomain
import com.zalvoza.translator.shared.observability.AppLogEvent
import com.zalvoza.translator.shared.observability.AppLogField
import com.zalvoza.translator.shared.observability.AppLogLevel
import com.zalvoza.translator.shared.observability.AppLogger
import com.zalvoza.translator.shared.observability.AppProductAnalyticsTracking
import com.zalvoza.translator.shared.observability.NoopAppProductAnalyticsTracker
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 听 tab 状态编排层：专辑列表与筛选、专辑详情、播放地址准备与「上次播放」恢复。
 *
 * 播放链路为「先拉本曲地址（或命中本地缓存）→ 交付播放器 → 失败停播不跳过 → 预取下一首」。
 *
 * @param playback 单例播放会话控制器
 * @param toastSink 提示出口；为 null 时不提示
 */
class ListenViewModel(
    internal val repository: ListenContentRepository,
    internal val playback: ListenPlaybackController,
    private val toastSink: AppToastSink?,
    deviceConnected: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    // 设备就绪门卫；为 null 时直接执行播放动作。
    private val readinessPresenter: JieliDeviceReadinessPresenting? = null,
    private val logEvent: (AppLogEvent) -> Unit = AppLogger.shared::log,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    // 素材化结果缓存 + 下载落盘；null 表示未接能力，按旧纯 URL 语义播放。
    private val materializer: ListenAudioMaterializing? = null,
    // 「上次播放」持久化 / 筛选持久化；默认空实现不落盘。
    private val lastPlayedStore: ListenLastPlayedStore = EmptyListenLastPlayedStore,
    private val filterStore: ListenFilterStore = EmptyListenFilterStore,
    // 听 tab 埋点口；默认 noop。
    private val analyticsTracker: AppProductAnalyticsTracking = NoopAppProductAnalyticsTracker,
    // 设备序列号，用于埋点；拿不到时上报空串。
    private val deviceSerialNumberProvider: () -> String? = { null },
) {
    // In-memory copy of the stored last-played ref. writeLastPlayedIfChanged compares against it
    // to skip redundant saves. It is null until lastPlayedLoad finishes, and stays null if nothing
    // was stored.
    private var lastPlayedRef: ListenLastPlayedRef? = null

    // Read once at construction and used to seed both the selection map and the named entries. If
    // two entries share a dimensionId, associate keeps the later tagId.
    private val savedFilter = filterStore.load()
    // Single holder of UI state. Every change goes through update with a copy, so concurrent
    // coroutines don't lose each other's fields.
    internal val _state = MutableStateFlow(
        ListenUiState(
            filter = ListenFilterSelection(
                savedFilter.associate { it.dimensionId to it.tagId },
            ),
            savedFilterEntries = savedFilter,
        )
    )

    val state: StateFlow<ListenUiState> = _state.asStateFlow()

    // Exposes the controller's own flow unchanged; this class keeps no separate player state.
    val playerState: StateFlow<ListenPlayerUiState> = playback.state

    // Holds the album cursor and detects repeated pages. It is reset on every request that is not
    // a load-more, so a refresh or a filter change always starts again from the first page.
    private var albumPager = ListenCursorPaging<ListenAlbum>(
        limit = ListenCursorPaging.AlbumPageLimit,
        idOf = { it.id },
    )
    // At most one album request runs at a time. loadAlbums cancels the previous job so that a
    // result for an older filter cannot overwrite the list.
    private var listJob: Job? = null

    private var detailJob: Job? = null
    // Cancelled by invalidateRestore whenever the user starts playback or leaves, so a slow
    // restore cannot replace a session the user has chosen.
    private var restoreJob: Job? = null
    private var sourceJob: Job? = null
    private var prefetchJob: Job? = null

    // 「上次播放」是否已读入内存；读入前不持久化播放快照。
    private var lastPlayedLoaded = false

    // 当前曲与预取的下一曲播放地址；currentTrackRefetched 记录当前曲是否已因媒体错误重取过地址。
    private var currentSource: ListenPlaybackSource? = null
    private var nextSource: ListenPlaybackSource? = null
    // Passed to ListenPlaybackUrlPolicy to allow a single URL refetch per track after a media
    // error. It is reset only when requestPreparationIfNeeded sees a new track key.
    private var currentTrackRefetched = false
    // The key "albumId|trackId" of the track whose source was last requested. A matching key stops
    // every state emission from starting another preparation.
    private var preparedKey: String? = null

    // Started at construction. restoreLastPlayed joins it, and persistLastPlayed waits for
    // lastPlayedLoaded, so an early snapshot cannot overwrite the stored ref before it has been
    // read.
    private val lastPlayedLoad: Job = scope.launch {
        lastPlayedRef = lastPlayedStore.load()
        lastPlayedLoaded = true
    }

    // Both controller hooks are set before the collectors start, so the first emitted snapshot
    // already goes through this class's preparation path.
    init {
        // 播放前须先由本层准备地址。
        playback.requiresSourcePreparation = true
        playback.onAudioPlaybackError = { onPlayerMediaError() }
        // 设备断开时按当前播放快照重新评估。
        scope.launch {
            // Starts as true, so the first false emission counts as a disconnect. Further false
            // values are ignored until a true arrives: true, false, false re-evaluates once.
            var lastConnected = true
            deviceConnected.collect { connected ->
                if (connected) {
                    lastConnected = true
                } else if (lastConnected) {
                    lastConnected = false
                    onPlaybackStateChanged(playback.state.value)
                }
            }
        }
        scope.launch {
            // Persisting comes before the reaction, so the stored ref matches the snapshot before
            // any preparation starts.
            playback.state.collect {
                persistLastPlayed(it)
                onPlaybackStateChanged(it)
            }
        }
    }

    // 听 tab 进入：首次恢复「上次播放」（播放中不碰），并按需加载筛选配置、首屏拉列表。
    fun onListenEntered() {
        // 每次进入听 tab 发一次，序列号拿不到时上报空串。
        analyticsTracker.trackListenEntered(deviceSerialNumberProvider().orEmpty())
        // Restore runs first so that it reads the controller state before list loading starts. It
        // does nothing when a track is already loaded.
        restoreLastPlayed()
        loadFilterDimensions()
        loadAlbums(isLoadMore = false, showSkeleton = true, isRefresh = false)
    }

    // 维度懒加载：首次进入与错误卡片重试同入口，已加载成功则不重复请求。
    private fun loadFilterDimensions(force: Boolean = false) {
        // Only a Loaded state short-circuits. Loading or LoadFailed sends a new request; force
        // lets the retry card reload even after a success.
        if (!force && _state.value.filterDimensionsState is ListenFilterDimensionsState.Loaded) return
        scope.launch {
            _state.update { it.copy(filterDimensionsState = ListenFilterDimensionsState.Loading) }
            val outcome = runCatching { repository.filterDimensions() }
            val dimensionsState = outcome.fold(
                onSuccess = { dimensions -> ListenFilterDimensionsState.Loaded(dimensions) },
                onFailure = { error ->
                    logEvent(
                        AppLogEvent(
                            domain = AppLogDomain.App,
                            level = AppLogLevel.Error,
                            name = "熏听筛选配置加载失败",
                            message = "GET /v1/listening/filters/param 失败，筛选弹层只能显示重试",
                            fields = AppLogField.errorSummary(error),
                        )
                    )
                    ListenFilterDimensionsState.LoadFailed
                },
            )
            _state.update {
                it.copy(filterDimensionsState = dimensionsState)
            }
        }
    }

    fun onRetryFilterDimensions() {
        loadFilterDimensions(force = true)
    }

    fun onRefresh() {
        loadAlbums(isLoadMore = false, showSkeleton = false, isRefresh = true)
    }

    fun onLoadMore() {
        // The isLoadingMore flag set here is the guard against duplicate page requests. It is
        // cleared by applyAlbumPage or handleListFailure.
        val current = _state.value.albumsState as? ListenAlbumsState.Loaded ?: return
        if (!current.hasMore || current.isLoadingMore) return
        _state.update { it.copy(albumsState = current.copy(isLoadingMore = true)) }
        loadAlbums(isLoadMore = true, showSkeleton = false, isRefresh = false)
    }

    fun onRetryLoad() {
        loadAlbums(isLoadMore = false, showSkeleton = true, isRefresh = false)
    }

    private fun loadAlbums(isLoadMore: Boolean, showSkeleton: Boolean, isRefresh: Boolean) {
        // Cancels any earlier request before the skeleton or refresh flags change, so only the
        // newest request writes results.
        listJob?.cancel()
        if (showSkeleton) _state.update { it.copy(albumsState = ListenAlbumsState.Skeleton) }
        if (isRefresh) _state.update { it.copy(isRefreshing = true) }
        // The filter is captured now, so the request uses the selection that was active when it
        // was made, even if the filter changes while it runs.
        val filterAtRequest = _state.value.filter
        if (!isLoadMore) albumPager.reset()
        // A null cursor asks for the first page. The existing albums are captured before launch
        // and used as the merge base only for load-more.
        val cursor = if (isLoadMore) albumPager.cursor else null
        val currentAlbums = if (isLoadMore) {
            (_state.value.albumsState as? ListenAlbumsState.Loaded)?.albums ?: emptyList()
        } else {
            emptyList()
        }
        listJob = scope.launch {
            val outcome = runCatching {
                val batch = withRateLimitBackoff {
                    repository.queryAlbums(
                        filter = filterAtRequest,
                        cursor = cursor,
                        limit = ListenCursorPaging.AlbumPageLimit,
                    )
                }
                // accept records the new cursor and reports whether this page repeats an earlier
                // one, through duplicated, and whether more pages exist, through hasMore.
                albumPager.accept(batch, requestedCursor = cursor)
            }
            outcome
                .onSuccess { page ->
                    if (page.duplicated && isLoadMore) {
                        // 加载更多时游标重复：从首页重新加载，不合并旧列表。
                        loadAlbums(isLoadMore = false, showSkeleton = false, isRefresh = false)
                    } else {
                        val mergedItems = if (page.duplicated) {
                            emptyList()
                        } else {
                            currentAlbums
                        }
                        applyAlbumPage(mergedItems, page, isRefresh)
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    handleListFailure(error)
                }
        }
    }

    private fun applyAlbumPage(
        currentItems: List<ListenAlbum>,
        page: ListenPageResult<ListenAlbum>,
        isRefresh: Boolean,
    ) {
        // distinctBy keeps the first occurrence: current [a, b] plus page [b, c] gives [a, b, c].
        val items = (currentItems + page.items).distinctBy { it.id }
        _state.update { state ->
            state.copy(
                albumsState = if (items.isEmpty()) {
                    // No items at all, including on the first page, is shown as empty-by-filter
                    // rather than as an error.
                    ListenAlbumsState.EmptyByFilter
                } else {
                    ListenAlbumsState.Loaded(items, hasMore = page.hasMore, isLoadingMore = false)
                },
                isRefreshing = false,
                refreshSuccessCount = if (isRefresh) state.refreshSuccessCount + 1 else state.refreshSuccessCount,
            )
        }
    }

    private fun handleListFailure(error: Throwable) {
        val action = ListenErrorPolicy.actionFor(error)
        val message = messageFor(action)
        // Rate-limit failures have already been retried by withRateLimitBackoff and are not
        // toasted; every other action shows a toast.
        val toast = action != ListenErrorAction.RateLimited
        val current = _state.value.albumsState
        // A non-empty loaded list is kept and only its loading flags are cleared. An empty or
        // missing list becomes LoadFailed so the retry card appears.
        if (current is ListenAlbumsState.Loaded && current.albums.isNotEmpty()) {
            _state.update { it.copy(albumsState = current.copy(isLoadingMore = false), isRefreshing = false) }
        } else {
            _state.update { it.copy(albumsState = ListenAlbumsState.LoadFailed, isRefreshing = false) }
        }
        if (toast) showToast(message)
    }

    // 筛选弹层：草稿 = 当前或待提交选择；确认才提交并重新加载列表。
    fun onOpenFilterSheet() {
        // The draft starts as a copy of the committed filter; tag taps edit only the draft until
        // the sheet is confirmed.
        _state.update { it.copy(isFilterSheetVisible = true, draftFilter = it.filter) }
    }

    fun onCloseFilterSheet() {
        _state.update { it.copy(isFilterSheetVisible = false, draftFilter = null) }
    }

    fun onConfirmFilterSheet() {
        // Draft and filter are read before the sheet state clears draftFilter. A commit and reload
        // happen only when the draft differs from the committed filter.
        val draft = _state.value.draftFilter
        val current = _state.value.filter
        _state.update { it.copy(isFilterSheetVisible = false, draftFilter = null) }
        if (draft != null && draft != current) commitFilter(draft)
    }

    fun onTagSelected(dimension: ListenFilterDimension, tag: ListenFilterTag?) {
        // Goes through updateDraft, which returns the state unchanged when no sheet is open
        // (draftFilter is null).
        updateDraft { it.select(dimension, tag) }
    }

    fun onFilterChipRemoved(chip: ListenFilterChip) {
        val current = _state.value.filter
        val next = current.removing(chip.dimensionId)
        // Removing a chip whose dimension is not selected gives an equal selection, so no save or
        // reload happens.
        if (next == current) return
        commitFilter(next)
    }

    private fun updateDraft(transform: (ListenFilterSelection) -> ListenFilterSelection) {
        _state.update { state ->
            val draft = state.draftFilter ?: return@update state
            state.copy(draftFilter = transform(draft))
        }
    }

    // 提交：按维度解析标签名称保存（取不到则沿用已保存的名称），再重载列表。
    private fun commitFilter(filter: ListenFilterSelection) {
        val current = _state.value
        // Each tag name is taken from the loaded dimensions, then from a saved entry with the same
        // two ids, else null. Example: dimensions not yet loaded but a saved entry matches, so the
        // saved name is kept.
        val nameEntries = filter.selected.map { (dimensionId, tagId) ->
            val dimension = current.filterDimensions.firstOrNull { it.bizId == dimensionId }
            val tag = dimension?.tags?.firstOrNull { it.bizId == tagId }
            SavedListenFilterEntry(
                dimensionId = dimensionId,
                tagId = tagId,
                tagName = tag?.name ?: current.savedFilterEntries.firstOrNull {
                    it.dimensionId == dimensionId && it.tagId == tagId
                }?.tagName,
            )
        }
        // The entries are saved before the state changes and the list reloads, so a restart shows
        // the selection just committed.
        filterStore.save(nameEntries)
        _state.update { it.copy(filter = filter, savedFilterEntries = nameEntries) }
        loadAlbums(isLoadMore = false, showSkeleton = true, isRefresh = false)
    }

    // 专辑详情：进入先出骨架，再拉全部歌曲。
    fun onAlbumOpened(album: ListenAlbum) {
        // The skeleton carries the album, so onAlbumDetailRetry can reopen it from any detail
        // state.
        _state.update { it.copy(detailState = ListenDetailState.Skeleton(album)) }
        detailJob?.cancel()
        detailJob = scope.launch {
            runCatching {
                val tracks = loadAllTracks(album.id)
                _state.update { it.copy(detailState = ListenDetailState.Loaded(album, tracks)) }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _state.update { it.copy(detailState = ListenDetailState.LoadFailed(album)) }
                showToast(errorMessageFor(error))
            }
        }
    }

    fun onAlbumClosed() {
        detailJob?.cancel()
        _state.update { it.copy(detailState = null) }
    }

    fun onAlbumDetailRetry() {
        // Works from Skeleton, Loaded or LoadFailed, because every detail state carries its album;
        // it does nothing when detail is closed.
        val album = _state.value.detailState?.album ?: return
        onAlbumOpened(album)
    }

    // 整张专辑按每页 100 条翻到底，结果按 id 去重。
    private suspend fun loadAllTracks(albumId: String): List<ListenTrack> {
        // A fresh pager for each call keeps track paging separate from albumPager and from other
        // album loads.
        val pager = ListenCursorPaging<ListenTrack>(
            limit = ListenCursorPaging.TrackPageLimit,
            idOf = { it.id },
        )
        val loaded = mutableListOf<ListenTrack>()
        var cursor: String? = null
        // Each pass requests the page after pager.cursor. For example, with 250 tracks and a limit
        // of 100 there are three passes, and the loop ends when hasMore is false. A repeated page
        // ends the loop without adding its items.
        while (true) {
            val page = pager.accept(
                items = withRateLimitBackoff {
                    repository.albumTracks(
                        albumId = albumId,
                        cursor = cursor,
                        limit = ListenCursorPaging.TrackPageLimit,
                    )
                },
                requestedCursor = cursor,
            )
            if (page.duplicated) break
            loaded.addAll(page.items)
            if (!page.hasMore) break
            cursor = pager.cursor
        }
        return loaded.distinctBy { it.id }
    }

    // 播放动作守门：有就绪门卫时等设备就绪再执行，否则直接执行。
    private fun performWhenDeviceReady(action: () -> Unit) {
        // A local copy so the nullable property can be smart-cast.
        val presenter = readinessPresenter
        if (presenter == null) {
            action()
        } else {
            presenter.performWhenReady(JieliDeviceReadinessTrigger.PlaybackAction, action)
        }
    }

    // 「播放全部」：整张专辑入队播放。
    fun onPlayAllPressed() =
        performWhenDeviceReady {
            // Invalidated before reading the detail, so a pending restore cannot replace the
            // session the user is starting.
            invalidateRestore()
            val (album, tracks) = loadedDetail() ?: return@performWhenDeviceReady
            trackPlaybackStarted()
            playback.startAlbum(album, tracks)
            requestPreparationIfNeeded()
        }

    // 点播歌曲：整张专辑入队，从被点的那首开始。
    fun onTrackPressed(trackId: String) =
        performWhenDeviceReady {
            invalidateRestore()
            val (album, tracks) = loadedDetail() ?: return@performWhenDeviceReady
            val startIndex = tracks.indexOfFirst { it.id == trackId }
            // A track id that is not in the loaded detail does nothing: no analytics and no
            // playback.
            if (startIndex < 0) return@performWhenDeviceReady
            trackPlaybackStarted()
            playback.startTrack(album, tracks, startIndex)
            requestPreparationIfNeeded()
        }

    fun onPlayerTogglePressed() = performWhenDeviceReady {
        val snapshot = playback.state.value
        // Analytics fires only when a loaded but paused track is about to resume, not when pausing
        // or when there is no track.
        if (snapshot.track != null && !snapshot.isPlaying) trackPlaybackStarted()
        playback.toggle()
    }

    fun onPlayerNextPressed() = performWhenDeviceReady { playback.next() }

    fun onPlayerPreviousPressed() = performWhenDeviceReady { playback.previous() }

    // 播放开始埋点。
    private fun trackPlaybackStarted() {
        analyticsTracker.trackListenPlaybackStarted(deviceSerialNumberProvider().orEmpty())
    }

    // 切换到下一种播放模式并提示。
    fun onPlayModeButtonPressed() {
        // Cycles by ordinal with wrap-around. With three modes, ordinal 2 gives (2 + 1) % 3 = 0,
        // the first mode.
        val next = ListenPlayMode.entries[
            (playback.state.value.mode.ordinal + 1) % ListenPlayMode.entries.size,
        ]
        playback.setMode(next)
        // 无播放会话时切模式无快照可写，立即持久化下次进听要恢复的模式。
        if (playback.state.value.track == null) {
            // Keeps the album and track already in the ref and changes only the mode. With no ref,
            // a mode-only ref is created.
            writeLastPlayedIfChanged(lastPlayedRef?.copy(mode = next) ?: ListenLastPlayedRef(next))
        }
        showToast(next.label, AppToastStyle.Info)
    }

    // 播放器媒体错误：按策略为当前曲重取一次地址，否则停播。
    fun onPlayerMediaError() {
        val snapshot = playback.state.value
        val album = snapshot.album ?: return
        val track = snapshot.track ?: return
        // The first media error on a track clears currentSource and prepares again. A later error
        // on the same track stops playback with the generic message.
        if (ListenPlaybackUrlPolicy.shouldRefetchAfterMediaError(currentTrackRefetched)) {
            currentTrackRefetched = true
            currentSource = null
            prepareSource(album, track)
        } else {
            stopPlaybackOnFailure()
        }
    }

    // 离开听 tab：停止播放、取消在途任务并关闭详情。
    fun onListenExited() {
        // Restore is invalidated before the stop, so a restore finishing late cannot bring the
        // session back after leaving.
        invalidateRestore()
        playback.stop()
        detailJob?.cancel()
        sourceJob?.cancel()
        prefetchJob?.cancel()
        currentSource = null
        nextSource = null
        preparedKey = null
        _state.update { it.copy(detailState = null) }
    }

    // 无播放会话时恢复「上次播放」的专辑与歌曲位置，不自动起播。
    private fun restoreLastPlayed() {
        if (playback.state.value.track != null) return
        invalidateRestore()
        restoreJob = scope.launch {
            // Waits for the stored ref, so entering the tab right after construction still sees
            // it.
            lastPlayedLoad.join() // 等待「上次播放」读入完成
            val ref = lastPlayedRef ?: return@launch
            // The mode is restored even when the ref has no album or track.
            playback.setMode(ref.mode)
            val albumId = ref.albumId ?: return@launch
            val trackId = ref.trackId ?: return@launch
            // If album detail fails, a placeholder album carrying only the id is used, so the
            // tracks can still be restored.
            val album = runCatching { repository.albumDetail(albumId) }.getOrNull()
                ?: ListenAlbum(albumId, "", "")
            // Cancellation is rethrown so an invalidated restore stops quietly instead of being
            // treated as a load failure.
            val tracks = runCatching { loadAllTracks(albumId) }.getOrElse { error ->
                if (error is CancellationException) throw error
                // 只有专辑已不存在才清记录；其他失败保留，下次进听仍可恢复
                if (isAlbumGone(error)) clearLastPlayed()
                return@launch
            }
            val index = tracks.indexOfFirst { it.id == trackId }
            if (index < 0) {
                // 专辑中已无该曲：清除上次播放的专辑与歌曲
                clearLastPlayed()
                return@launch
            }
            // Checked after the last suspension, so a restore cancelled at that point does not
            // reach the controller.
            if (!isActive) return@launch
            playback.restore(album, tracks, index)
        }
    }

    private fun invalidateRestore() {
        restoreJob?.cancel()
        restoreJob = null
    }

    private fun isAlbumGone(error: Throwable): Boolean =
        error is ListenRequestError.Http && error.code == ListenErrorPolicy.AlbumNotFoundCode

    // 持久化当前播放快照；「上次播放」读入前不写。
    internal fun persistLastPlayed(snapshot: ListenPlayerUiState) {
        // Until the stored ref is read, snapshots are dropped so that they cannot overwrite it.
        if (!lastPlayedLoaded) return
        // 歌曲与专辑任一缺席不落盘
        val track = snapshot.track ?: return
        val album = snapshot.album ?: return
        writeLastPlayedIfChanged(ListenLastPlayedRef(snapshot.mode, album.id, track.id))
    }

    // 仅在「上次播放」记录真变化时才写。
    private fun writeLastPlayedIfChanged(next: ListenLastPlayedRef) {
        if (next == lastPlayedRef) return
        lastPlayedRef = next
        // The ref is updated synchronously and the save runs in its own coroutine, so the next
        // comparison already sees the new value.
        scope.launch { lastPlayedStore.save(next) }
    }

    private fun clearLastPlayed() {
        // Only album and track are cleared; the saved mode stays for the next entry.
        lastPlayedRef = lastPlayedRef?.copy(albumId = null, trackId = null)
        // Marks the ref as loaded, so snapshots after a clear are persisted.
        lastPlayedLoaded = true
        scope.launch { lastPlayedStore.clearPlayback() }
    }

    internal fun onPlaybackStateChanged(snapshot: ListenPlayerUiState) {
        val album = snapshot.album ?: return
        val track = snapshot.track ?: return
        // While paused or stopped, preparation state is cleared, so the next play either resumes
        // directly or prepares again.
        if (!snapshot.isPlaying) {
            // 未在播放：清除已准备标记与当前地址，下次播放重新准备
            preparedKey = null
            currentSource = null
            return
        }
        // The controller can continue without a new source. Recording the key stops
        // requestPreparationIfNeeded from fetching again.
        if (playback.canResumeWithoutPreparing) {
            // 可直接续播：只记录已准备标记，不重拉地址。
            preparedKey = album.id + "|" + track.id
            maybePrefetchNext(snapshot)
            return
        }
        requestPreparationIfNeeded()
        maybePrefetchNext(snapshot)
    }

    // 当前曲在播放且尚未准备（或准备中但任务已不在）时，为其准备播放源。
    private fun requestPreparationIfNeeded() {
        val snapshot = playback.state.value
        val album = snapshot.album ?: return
        val track = snapshot.track ?: return
        if (!snapshot.isPlaying) return
        val key = album.id + "|" + track.id
        // Skips when the key matches and either preparation has finished or a job is still
        // working. Example: same key, isPreparing still true, but sourceJob cancelled, so
        // preparation starts again.
        if (key == preparedKey && (!snapshot.isPreparing || sourceJob?.isActive == true)) return
        preparedKey = key
        // A new preparation allows one more refetch after a media error.
        currentTrackRefetched = false
        prepareSource(album, track)
    }

    private fun prepareSource(album: ListenAlbum, track: ListenTrack) {
        // The previous job is cancelled, so only one preparation at a time can deliver to the
        // controller.
        sourceJob?.cancel()
        playback.setPreparing(true)
        sourceJob = scope.launch {
            // The local cache is checked only for real audio with a materializer. Otherwise the
            // URL path below is used directly.
            if (playback.usesRealAudio && materializer != null) {
                // 缓存命中直接播本地文件；未命中再拉地址。
                materializer.cachedFile(track.id)?.let { file ->
                    logEvent(
                        AppLogEvent(
                            domain = AppLogDomain.App,
                            level = AppLogLevel.Info,
                            name = "熏听播放准备",
                            message = "缓存命中，直接播本地文件",
                            fields = listOf(AppLogField.string("track_id", track.id)),
                        ),
                    )
                    applyLocalFile(track, file)
                    return@launch
                }
                logEvent(
                    AppLogEvent(
                        domain = AppLogDomain.App,
                        level = AppLogLevel.Info,
                        name = "熏听播放准备",
                        message = "缓存未命中，取地址后下载",
                        fields = listOf(AppLogField.string("track_id", track.id)),
                    ),
                )
            }
            // 预取的地址属于本曲且仍可用则直接使用。
            val reusedNext = nextSource
                ?.takeIf { it.trackId == track.id }
                ?.takeIf {
                    ListenPlaybackUrlPolicy.isUsableFor(
                        source = it,
                        remainingPlayMillis = playback.state.value.durationMillis,
                        nowMillis = clockMillis(),
                    )
                }
            if (reusedNext != null) {
                // The prefetched source is consumed so it cannot be used twice.
                nextSource = null
                deliverSource(track, reusedNext, materializer)
                return@launch
            }
            // Cleared before the fetch, so a stale source is never kept while a new one is
            // loading.
            currentSource = null
            loadSource(album, track)
                .onSuccess { source -> deliverSource(track, source, materializer) }
                .onFailure { error -> handleSourceFailure(error) }
        }
    }

    // 地址 → 真实音频：素材化路径下载落盘后交本地文件起播；否则直接交付地址。
    private suspend fun deliverSource(
        track: ListenTrack,
        source: ListenPlaybackSource,
        materializer: ListenAudioMaterializing?,
    ) {
        // The URL is downloaded to a file and played from that file; a download failure
        // invalidates the cache entry and stops playback.
        if (playback.usesRealAudio && materializer != null) {
            runCatching { materializer.materialize(track.id, source.url) }
                .onSuccess { file -> applyLocalFile(track, file) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // 下载失败：作废缓存并停播，不跳到下一首
                    logEvent(
                        AppLogEvent(
                            domain = AppLogDomain.Network,
                            level = AppLogLevel.Error,
                            name = "熏听音频下载失败",
                            message = "下载播放地址指向的音频失败，停播（不再自动跳过）",
                            fields = listOf(AppLogField.string("track_id", track.id)) +
                                AppLogField.errorSummary(error),
                        ),
                    )
                    // The cache entry is invalidated first, so the next attempt downloads again
                    // instead of reading a bad cache entry.
                    materializer.invalidate(track.id)
                    handleSourceFailure(error)
                }
            return
        }
        if (playback.usesRealAudio) {
            // 接了真实播放器却没有素材化能力：纯 URL 路径无法出声，记录告警。
            logEvent(
                AppLogEvent(
                    domain = AppLogDomain.App,
                    level = AppLogLevel.Warning,
                    name = "熏听播放走了旧的纯 URL 路径",
                    message = "已接真实播放器但没有素材化，无法出声",
                    fields = listOf(AppLogField.string("track_id", track.id)),
                ),
            )
        }
        applySource(track, source)
    }

    private fun applyLocalFile(track: ListenTrack, file: File) {
        // Drops the file if the user has moved to another track while it was downloading.
        if (playback.state.value.track?.id != track.id) {
            logEvent(
                AppLogEvent(
                    domain = AppLogDomain.App,
                    level = AppLogLevel.Info,
                    name = "熏听播放准备",
                    message = "本地文件就绪但当前已换曲，丢弃",
                    fields = listOf(AppLogField.string("track_id", track.id)),
                ),
            )
            return
        }
        playback.onLocalAudioReady(file)
    }

    private fun applySource(track: ListenTrack, source: ListenPlaybackSource) {
        // Only the current track's source is recorded; ending preparation tells the controller it
        // can play.
        if (playback.state.value.track?.id != track.id) return // 迟到结果：当前已换曲，丢弃
        currentSource = source
        playback.setPreparing(false)
    }

    // Retries transient errors once. Cancellation is rethrown, so a superseded preparation does
    // not reach handleSourceFailure and stop playback.
    private suspend fun loadSource(album: ListenAlbum, track: ListenTrack): Result<ListenPlaybackSource> =
        runCatching { withTransientRetry { repository.playbackUrl(album.id, track.id) } }
            .onFailure { if (it is CancellationException) throw it }

    // 地址获取失败：记录日志并停播，不跳到下一首。
    private fun handleSourceFailure(error: Throwable) {
        val action = ListenErrorPolicy.actionFor(error)
        // A missing device connection and an invalid credential both count as credential failures
        // and get their own toast text.
        val unavailableCredential =
            action == ListenErrorAction.NeedDeviceConnection ||
                action == ListenErrorAction.InvalidCredential
        val summary = if (unavailableCredential) {
            "POST /v1/listening/playback/urls/generate 失败：凭据不可用，停播"
        } else {
            "POST /v1/listening/playback/urls/generate 失败，停播（不再自动跳过）"
        }
        logEvent(
            AppLogEvent(
                domain = AppLogDomain.Network,
                level = AppLogLevel.Error,
                name = "熏听播放地址获取失败",
                message = summary,
                fields = AppLogField.errorSummary(error),
            ),
        )
        // 凭据不可用时提示对应原因，其他失败用通用停播文案
        stopPlaybackOnFailure(
            if (unavailableCredential) messageFor(action) else UnplayableTrackMessage,
        )
    }

    // The preparing flag is cleared before stopping, so the controller does not stay in a
    // preparing state after the stop.
    private fun stopPlaybackOnFailure(message: String = UnplayableTrackMessage) {
        playback.setPreparing(false)
        playback.stop()
        showToast(message)
    }

    // 当前曲进入预取窗口时，为下一首预拉地址并素材化，不自动拉新专辑。
    private fun maybePrefetchNext(snapshot: ListenPlayerUiState) {
        val album = snapshot.album ?: return
        // No prefetch while the current track is still preparing or before the policy's window
        // based on position and duration.
        if (snapshot.isPreparing) return
        if (!ListenPlaybackUrlPolicy.shouldPrefetchNext(snapshot.positionMillis, snapshot.durationMillis)) {
            return
        }
        val next = playback.peekNextTrack() ?: return
        val nowEpochMillis = clockMillis()
        // Skips when a usable source for that same next track is already held.
        if (
            nextSource?.trackId == next.id &&
            ListenPlaybackUrlPolicy.isUsableFor(
                source = nextSource,
                remainingPlayMillis = snapshot.durationMillis,
                nowMillis = nowEpochMillis,
            )
        ) {
            return
        }
        // Only one prefetch runs at a time; an active one is left to finish.
        if (prefetchJob?.isActive == true) return
        prefetchJob = scope.launch {
            // Any failure leaves nextSource unchanged. The next snapshot inside the window tries
            // again.
            val source = runCatching { withTransientRetry { repository.playbackUrl(album.id, next.id) } }
                .getOrNull() ?: return@launch // 预取失败静默：当前曲正在播，下次进窗口再拉
            nextSource = source
            // 顺手把下一曲落盘素材化；失败静默。
            materializer?.let { runCatching { it.materialize(next.id, source.url) } }
        }
    }

    // 限流退避：仅限流错误按 Retry-After（缺省 1s）重试一次，
    // 非限流错误 / 次数耗尽原样上抛。
    private suspend fun <T> withRateLimitBackoff(block: suspend () -> T): T {
        // With MaxRateLimitRetries = 1 the block runs at most twice: once inside repeat, then once
        // more after the backoff. An error from that second call propagates unchanged.
        repeat(MaxRateLimitRetries) {
            try {
                return block()
            } catch (error: CancellationException) {
                throw error
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                // Any error other than a rate limit propagates on the first try without a delay.
                if (ListenErrorPolicy.actionFor(error) != ListenErrorAction.RateLimited) throw error
                delay(
                    ListenErrorPolicy.retryAfterMillis(error)
                        ?: DefaultRateLimitBackoffMillis,
                )
            }
        }
        return block()
    }

    // 瞬时错误重试一次，与限流退避分立计数；耗尽原样上抛。
    private suspend fun <T> withTransientRetry(block: suspend () -> T): T {
        // Same structure as withRateLimitBackoff but counted separately: at most two calls, and
        // only transient errors are retried.
        repeat(MaxTransientRetries) {
            try {
                return block()
            } catch (error: CancellationException) {
                throw error
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                if (!ListenErrorPolicy.isTransient(error)) throw error
                // 有 Retry-After 才等待，否则立即重试。
                val backoff = ListenErrorPolicy.retryAfterMillis(error) ?: 0L
                // A missing or zero Retry-After retries at once; only a positive value waits.
                if (backoff > 0) delay(backoff)
            }
        }
        return block()
    }

    private fun loadedDetail(): Pair<ListenAlbum, List<ListenTrack>>? {
        // Playback actions work only from a fully loaded detail; skeleton and failed states return
        // null.
        val detail = _state.value.detailState as? ListenDetailState.Loaded ?: return null
        return detail.album to detail.tracks
    }

    private fun errorMessageFor(error: Throwable): String = messageFor(ListenErrorPolicy.actionFor(error))

    // Every action other than device connection or invalid credential shares the generic
    // load-failed text.
    private fun messageFor(action: ListenErrorAction): String =
        when (action) {
            ListenErrorAction.NeedDeviceConnection -> NeedDeviceMessage
            ListenErrorAction.InvalidCredential -> InvalidCredentialMessage
            else -> LoadFailedMessage
        }

    private fun showToast(message: String, style: AppToastStyle = AppToastStyle.Error) {
        // With a null sink every toast is dropped; the style defaults to Error unless a caller
        // passes another.
        toastSink?.show(AppToastModel(message, style, AppToastAccessory.None, AppToastDurations.Standard))
    }

    companion object {
        const val UnplayableTrackMessage = "播放失败，请稍后重试"
        const val LoadFailedMessage = "加载失败"
        const val NeedDeviceMessage = "无法加载，请先连接设备"
        const val InvalidCredentialMessage = "凭据无效"

        // 限流重试 1 次，Retry-After 优先、无则 1s 兜底；瞬时错误另计 1 次。
        private const val MaxRateLimitRetries = 1
        private const val MaxTransientRetries = 1
        private const val DefaultRateLimitBackoffMillis = 1_000L
    }
}
