/*
 * Keeps Compose-observable state for a paged textbook list filtered by grade and edition. Edits go
 * to a draft filter while the panel is open, and they reach the applied filter only through
 * confirmFilter or the remove calls. Applying a filter saves it, with display names, to the
 * optional store, clears the list and starts a refresh. Each refresh bumps a generation counter so
 * that responses from older requests are dropped. loadMore continues from the cursor taken from
 * the last item's bizId.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

class TextbookListState(
    private val service: TextbookService,
    private val filterStore: TextbookFilterStore? = null,
) {
    /**
     * The restored filter keeps grade and edition names, so labels can be shown before the options
     * list loads.
     */
    private var savedFilter = filterStore?.load() ?: SavedTextbookFilter()

    var books by mutableStateOf<List<Textbook>>(emptyList())
        private set
    var filter by mutableStateOf(savedFilter.filter)
        private set
    var draft by mutableStateOf(savedFilter.filter)
        private set
    var options by mutableStateOf<TextbookFilterOptions?>(null)
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var isLoadingOptions by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var optionsError by mutableStateOf<String?>(null)
        private set
    var isFilterOpen by mutableStateOf(false)
        private set
    /**
     * Incremented on every applied filter change and again when a first page replaces the list.
     */
    var revision by mutableStateOf(0)
        private set

    /**
     * Each refresh increments this; fetchPage writes results or clears loading flags only when its
     * captured value still matches.
     */
    private var generation = 0
    private var cursor: String? = null
    private var hasLoadedFirstPage = false
    /**
     * Cursors returned since the last refresh; getting one again ends paging instead of looping
     * over the same pages.
     */
    private val seenCursors = mutableSetOf<String>()
    private var selectedEditions by mutableStateOf<Map<String, TextbookOption>>(emptyMap())

    /**
     * True only when there is nothing to show and no error, either before any first page or while
     * a refresh runs after the list was cleared.
     */
    val showsSkeleton: Boolean
        get() = books.isEmpty() && error == null && (!hasLoadedFirstPage || isRefreshing)

    suspend fun loadOptions() {
        // At most one load runs at a time and a successful load is never repeated; after a failure
        // options stays null, so a later call tries again.
        if (isLoadingOptions || options != null) return
        isLoadingOptions = true
        optionsError = null
        try {
            val loaded = service.fetchFilters()
            // A response carrying a configuration error counts as a failure, so options stays
            // null.
            if (loaded.configurationError != null) {
                optionsError = loaded.configurationError
            } else {
                options = loaded
            }
        } catch (cause: CancellationException) {
            // Rethrown so the generic handler below never turns cancellation into an error
            // message.
            throw cause
        } catch (cause: Exception) {
            optionsError = (cause as? TextbookRequestError)?.message ?: "筛选项加载失败，请重试"
        } finally {
            isLoadingOptions = false
        }
    }

    fun openFilter() {
        draft = filter
        isFilterOpen = true
    }

    fun closeFilter() {
        isFilterOpen = false
    }

    fun selectGrade(id: String?) {
        draft = draft.copy(gradeId = id)
    }

    fun selectEdition(id: String?) {
        draft = draft.copy(editionId = id)
    }

    fun selectEditionOption(option: TextbookOption) {
        selectedEditions = selectedEditions + (option.id to option)
        draft = draft.copy(editionId = option.id)
    }

    fun gradeName(id: String?): String? =
        options?.grades?.find { it.id == id }?.name
            ?: id.takeIf { it == savedFilter.filter.gradeId }?.let { savedFilter.gradeName }

    fun editionName(id: String?): String? {
        // Editions picked through selectEditionOption win over the options list, which covers
        // editions the list does not contain.
        id?.let { selectedEditions[it]?.name }?.let { return it }
        options?.editions?.find { it.id == id }?.let { return it.name }
        // The saved name is used only when the id equals the saved edition id.
        return id.takeIf { it == savedFilter.filter.editionId }?.let { savedFilter.editionName }
    }

    fun resetDraft() {
        draft = TextbookFilter()
    }

    suspend fun confirmFilter() {
        closeFilter()
        applyFilter(draft)
    }

    suspend fun removeGrade() {
        applyFilter(filter.copy(gradeId = null))
    }

    suspend fun removeEdition() {
        applyFilter(filter.copy(editionId = null))
    }

    private suspend fun applyFilter(value: TextbookFilter) {
        // Reapplying the same filter changes nothing and triggers no reload.
        if (value == filter) return
        // Names are resolved through the current lookups before the filter changes.
        savedFilter = SavedTextbookFilter(value, gradeName(value.gradeId), editionName(value.editionId))
        filterStore?.save(savedFilter)
        filter = value
        books = emptyList()
        revision++
        refresh()
    }

    suspend fun refresh() {
        // The new generation makes any in-flight fetch stale.
        val currentGeneration = ++generation
        isRefreshing = true
        isLoadingMore = false
        error = null
        cursor = null
        hasLoadedFirstPage = false
        seenCursors.clear()
        hasMore = true
        fetchPage(currentGeneration, replace = true)
    }

    suspend fun loadMore() {
        if (isRefreshing || isLoadingMore || !hasMore || error != null) return
        isLoadingMore = true
        // If no first page has loaded yet, for example after it failed, this fetches from the
        // start and replaces the list.
        fetchPage(generation, replace = !hasLoadedFirstPage)
    }

    suspend fun retry() {
        if (isRefreshing || isLoadingMore) return
        error = null
        // Repeats whichever request failed: the first page or the next one.
        if (!hasLoadedFirstPage) refresh() else loadMore()
    }

    private suspend fun fetchPage(requestGeneration: Int, replace: Boolean) {
        try {
            val request = TextbookListRequest(filter.gradeId, filter.editionId, if (replace) null else cursor)
            val page = service.fetchBooks(request)
            // A newer refresh has started; drop this stale response.
            if (requestGeneration != generation) return
            val previousIds = if (replace) emptySet() else books.mapTo(hashSetOf()) { it.id }
            val nextCursor = page.items.lastOrNull()?.bizId
            val hasUnseenItem = page.items.any { it.id !in previousIds }
            books = (if (replace) page.items else books + page.items).distinctBy { it.id }
            // For example, with a limit of 20, a page of 20 that has new ids and an unseen cursor
            // keeps paging, while a page of 12 stops it.
            hasMore = page.items.size >= request.effectiveLimit &&
                hasUnseenItem &&
                nextCursor != null &&
                nextCursor !in seenCursors
            nextCursor?.let(seenCursors::add)
            cursor = nextCursor
            hasLoadedFirstPage = true
            if (replace) revision++
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (requestGeneration == generation) {
                error = (cause as? TextbookRequestError)?.message ?: "教材加载失败，请重试"
            }
        } finally {
            // A stale request leaves the flags alone, because they now belong to the newer
            // request.
            if (requestGeneration == generation) {
                isRefreshing = false
                isLoadingMore = false
            }
        }
    }
}
