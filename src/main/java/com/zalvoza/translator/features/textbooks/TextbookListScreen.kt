/*
 * Builds the textbook list screen in Compose: a banner, a filter bar, a paged grid of textbook
 * cards and a bottom sheet for choosing grade and edition. TextbookListScreen creates a
 * preferences-backed filter store and a TextbookListState, then passes them with the injected
 * services to TextbookListContent. TextbookListContent switches between the list, a detail screen
 * for the tapped book and an edition picker. The list reads books, paging flags, the applied
 * filter, the draft and the options from that one TextbookListState, and user actions call back
 * into it, some inside a coroutine scope. The filter panel edits the draft, and its confirm button
 * calls confirmFilter.
 */
package com.zalvoza.translator.features.textbooks

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppColors
import kotlinx.coroutines.launch
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.zalvoza.translator.shared.AppSkeletonBlock
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.appPlainClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import com.zalvoza.translator.shared.AppTextStyles
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.zalvoza.translator.shared.refresh.AppGridLoadState
import com.zalvoza.translator.shared.refresh.AppRefreshableGrid
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.text.style.TextOverflow
import com.zalvoza.translator.features.listen.components.rememberListenCoverImage
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.MutableState
import androidx.compose.ui.tooling.preview.Preview
import com.zalvoza.translator.shared.AppTheme

// Colour and shape constants of the textbook list screen.
private val TagText = Color(0xFFAB8600)
private val SelectedBackground = Color(0xFFFFF8DA)
private val OptionBackground = Color(0xFFFAFAFA)
/**
 * RoundedCornerShape(50) is a percentage, so both ends of a pill are fully rounded at any height.
 */
private val Pill = RoundedCornerShape(50)

/**
 * Entry point that builds the screen's state and forwards every slot to TextbookListContent. The
 * default services inside remember are created once for this call site, not on every
 * recomposition.
 */
@Composable
fun TextbookListScreen(
    onBack: () -> Unit,
    service: TextbookService = remember { HttpTextbookService() },
    editionService: TextbookEditionService = remember { FilterTextbookEditionService() },
    /** 教材详情服务，默认为 HttpTextbookService。 */
    detailService: TextbookDetailService = remember { HttpTextbookService() },
    /** 详情页行为入口，默认 null。 */
    onDetailAction: ((TextbookDetail, TextbookDetailAction) -> Unit)? = null,
    /** 详情页词卡入口，默认 null。 */
    wordsService: TextbookWordsService? = null,
    onWordEvent: ((TextbookWordEvent) -> Unit)? = null,
    /** 教材收藏能力插槽；默认为不可用的 service。 */
    favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    /** 页码音频播放插槽，默认 null。 */
    playback: TextbookAudioPlayback? = null,
    /** 音频播放状态读取，默认 null。 */
    audioPlaying: (() -> TextbookAudioPlaying)? = null,
    /** 设备会话插槽，默认 null。 */
    session: TextbookDeviceSession? = null,
    /** 设备就绪服务，默认 null。 */
    presenting: JieliDeviceReadinessPresenting? = null,
    /** 学习上报插槽，默认不上报。 */
    reporting: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    // The application context is used so the remembered store doesn't hold on to an Activity.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Saved filters live in the private "textbook-settings" preferences file. The store is rebuilt
    // only if the application context changes.
    val filterStore = remember(appContext) {
        SharedPreferencesTextbookFilterStore(
            appContext.getSharedPreferences("textbook-settings", Context.MODE_PRIVATE)
        )
    }
    // A new service or store gives a new TextbookListState. Because TextbookListContent keys its
    // loading effects on the state, such a change also starts a fresh refresh and options load.
    val state = remember(service, filterStore) {
        TextbookListState(service = service, filterStore = filterStore)
    }

    TextbookListContent(
        onBack = onBack,
        state = state,
        editionService = editionService,
        detailService = detailService,
        detailAction = onDetailAction,
        wordsService = wordsService,
        onWordEvent = onWordEvent,
        favoriteService = favoriteService,
        audioPlayback = playback,
        audioPlaying = audioPlaying,
        deviceSession = session,
        jieliDevicePresenter = presenting,
        learningReporting = reporting,
    )
}

// Lays out the textbook list screen, wires its effects and handles the filter sheet,
// the detail view and the edition picker.
@Composable
fun TextbookListContent(
    onBack: () -> Unit,
    state: TextbookListState,
    editionService: TextbookEditionService = FilterTextbookEditionService(),
    detailService: TextbookDetailService = HttpTextbookService(),
    detailAction: ((TextbookDetail, TextbookDetailAction) -> Unit)? = null,
    wordsService: TextbookWordsService? = null,
    onWordEvent: ((TextbookWordEvent) -> Unit)? = null,
    favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    audioPlayback: TextbookAudioPlayback? = null,
    audioPlaying: (() -> TextbookAudioPlaying)? = null,
    deviceSession: TextbookDeviceSession? = null,
    jieliDevicePresenter: JieliDeviceReadinessPresenting? = null,
    learningReporting: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    // Launched jobs in this scope are cancelled when this content leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // A non-null book replaces the whole list with its detail screen. Setting it back to null
    // returns to the list.
    var selectedTextbook by remember { mutableStateOf<Textbook?>(null) }
    var isEditionPickerOpen by remember { mutableStateOf(false) }
    // Derived on every recomposition and used as the effect key below, so the presenter is
    // reconfigured each time the detail view opens or closes.
    val isTextbookDetailVisible = selectedTextbook != null
    // The automatic connection dialog and its presentation are enabled only while a detail view is
    // showing. When the key changes, onDispose first resets both to off/null, and then the effect
    // applies the new value. Leaving the screen also leaves them off.
    DisposableEffect(jieliDevicePresenter, isTextbookDetailVisible) {
        jieliDevicePresenter?.setAutomaticConnectionDialogEnabled(isTextbookDetailVisible)
        jieliDevicePresenter?.setConnectionDialogPresentation(
            if (isTextbookDetailVisible) TextbookDeviceSession.dialogPresentation else null,
        )
        onDispose {
            jieliDevicePresenter?.setAutomaticConnectionDialogEnabled(false)
            jieliDevicePresenter?.setConnectionDialogPresentation(null)
        }
    }
    // Remembered outside the branches below, so the grid keeps its scroll position while the
    // detail or edition screen temporarily replaces it.
    val gridState = rememberLazyGridState()
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The banner is a fixed 177dp plus the status bar inset. For example, a 24dp inset gives
    // 201dp, the height the preview uses.
    val headerHeight = 177.dp + topInset
    // Registered first, so the sheet's BackHandler further down, which is composed later, takes
    // precedence while the sheet is open.
    BackHandler(onBack = onBack)
    // Refresh and options loading run in separate effects so the two calls proceed concurrently
    // instead of one waiting for the other. Both restart only when the state instance changes.
    LaunchedEffect(state) {
        state.refresh()
    }
    LaunchedEffect(state) {
        state.loadOptions()
    }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(AppColors.surfacePrimary),
        contentAlignment = Alignment.TopStart,
    ) {
        // Precedence is detail first, then the edition picker, then the list. Only one of the
        // three branches is in composition at a time.
        if (selectedTextbook != null) {
            // This effect exists only while the detail branch is composed. It starts when a book
            // is opened and its coroutine is cancelled when the detail closes.
            LaunchedEffect(deviceSession) {
                deviceSession?.observeConnection()
            }
            TextbookDetailScreen(
                book = requireNotNull(selectedTextbook),
                onBack = { selectedTextbook = null },
                service = detailService,
                onAction = detailAction,
                wordsService = wordsService,
                onWordEvent = onWordEvent,
                favoriteService = favoriteService,
                playback = audioPlayback,
                audioPlaying = audioPlaying,
                session = deviceSession,
                reporting = learningReporting,
            )
        } else if (isEditionPickerOpen) {
            // The picker opens from the filter sheet, so it starts from the draft's edition, with
            // an empty string when none is chosen. After a selection the list branch returns, and
            // the sheet shows again as long as isFilterOpen is still set.
            TextbookEditionScreen(
                service = editionService,
                edition = state.draft.editionId.orEmpty(),
                onBack = { isEditionPickerOpen = false },
                onSelect = { option ->
                    state.selectEditionOption(option)
                    isEditionPickerOpen = false
                },
            )
        } else {
            TextbookBanner(
                height = headerHeight,
                top = topInset,
                onBack = onBack,
            )
            // The top padding is 30dp less than the banner height, so the rounded content panel
            // overlaps the bottom of the banner image by 30dp.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(top = headerHeight - 30.dp),
            ) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                            .background(AppColors.surfacePrimary),
                ) {
                    TextbookFilterBar(
                        state = state,
                        // Each chip removes its own filter; the button opens the filter sheet.
                        onClick = { state.openFilter() },
                        onGradeClick = {
                            coroutineScope.launch {
                                // Chip removal acts on the applied filter directly instead of
                                // going through the sheet. It is launched in the remembered scope.
                                state.removeGrade()
                            }
                        },
                        onEditionClick = {
                            coroutineScope.launch {
                                state.removeEdition()
                            }
                        },
                    )
                    TextbookGrid(
                        state = state,
                        gridState = gridState,
                        modifier = Modifier.weight(1f),
                        onBook = { selectedTextbook = it },
                    )
                }
            }

            val coversState = state
            // The sheet is shown while the state reports the filter as open. Dismissing it goes
            // through closeFilter so the state's flag stays the single source of truth.
            if (coversState.isFilterOpen) {
                AppBottomSheet(
                    onDismiss = { coversState.closeFilter() },
                    color = AppColors.surfacePrimary,
                ) {
                    TextbookFilterPanel(
                        state = state,
                        onEditionClick = {
                            isEditionPickerOpen = true
                        },
                        onConfirm = {
                            coroutineScope.launch {
                                state.confirmFilter()
                            }
                        },
                    )
                }
                // While the sheet is open, back closes the sheet instead of leaving the screen.
                BackHandler { coversState.closeFilter() }
            }
        }
    }
}

@Composable
private fun TextbookBanner(height: Dp, top: Dp, onBack: () -> Unit) {
    // clip with a zero-radius shape cuts off the oversized image at the banner's bounds.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(0.dp))
    ) {
        // Full width, height kept at the 750:442 ratio of the banner image.
        Image(
            painter = painterResource(R.drawable.textbook_banner),
            contentDescription = null,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(maxWidth, 442 * maxWidth / 750),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.padding(start = 42.dp, top = top + 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "教材学习",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 48.sp
            )
            Text(
                text = "精选优质教材\n让英语学习更轻松",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp
            )
        }
        // The back target is 44 by 56dp, larger than its 24dp icon. It sits just under the status
        // bar inset and announces itself as a button with its own label, because the icon has no
        // description.
        Box(
            modifier = Modifier
                .padding(start = 4.dp, top = top)
                .size(44.dp, 56.dp)
                .appPlainClickable(onClick = onBack)
                .semantics {
                    contentDescription = "返回"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center
        ) {
            Image(painter = painterResource(R.drawable.textbook_back), contentDescription = null, modifier = Modifier.size(24.dp))
        }
    }
}

private data class CountText(
    val prefix: String,
    val keyword: String,
    val suffix: String
)

private fun countText(count: Int, keyword: String): CountText {
    val prefix = "\u53d6\u5f97 "
    val suffix = " \u6761\u76f8\u5173\u8bfe\u672c"
    return CountText(prefix, keyword, suffix)
}

private val KeywordBg = Color(0xffCFE8FF)

private val KeywordText = Color(0xff1558c7)

private data class TagsText(
    val grade: String,
    val edition: String
)


@Composable
private fun TextbookFilterBar(
    state: TextbookListState,
    onClick: () -> Unit,
    onGradeClick: () -> Unit,
    onEditionClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 6.dp, end = 24.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "\u5f53\u524d",
            color = AppColors.textPrimary,
            style = AppTextStyles.body.textStyle
        )
        // Chips scroll horizontally inside the remaining width, so long grade or edition names
        // never push the filter button off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The placeholder pill appears only when the applied filter equals a
            // default-constructed TextbookFilter, meaning nothing is selected.
            if (state.filter == TextbookFilter()) {
                Text(
                    text = "\u5168\u90e8",
                    modifier = Modifier
                        .background(AppColors.surfaceWarningSubtle, Pill)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = TagText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            // If the options haven't loaded yet or lack the id, the chip falls back to showing the
            // raw id.
            state.filter.gradeId?.let { FilterChip(state.gradeName(it) ?: it, onGradeClick) }
            state.filter.editionId?.let { FilterChip(state.editionName(it) ?: it, onEditionClick) }
        }
        // The outer Box gives a 44dp-tall touch target around the smaller pill drawn inside it.
        Box(
            modifier = Modifier
                .height(44.dp)
                .appPlainClickable(onClick = onClick)
                .semantics { role = Role.Button },
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .background(AppColors.brandPrimary, Pill)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.textbook_filter),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp)
                )
                Text(
                    text = "\u7b5b\u9009",
                    color = AppColors.textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}


// Lays out the refreshable grid of textbooks, its empty and error states,
// and the skeleton shown over it while the first page loads.
@Composable
private fun TextbookGrid(
    state: TextbookListState,
    gridState: LazyGridState,
    modifier: Modifier,
    onBook: (Textbook) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Remembered method references keep the same callback instances across recompositions for as
    // long as the state instance stays the same.
    val onRefresh = remember(state) { state::refresh }
    val onLoadMore = remember(state) { state::loadMore }
    val onRetry = remember(state) { state::retry }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Paging, refresh, retry and the empty message are all driven by the state's flags,
        // bundled into one AppGridLoadState.
        AppRefreshableGrid(
            items = state.books,
            key = { it.id },
            loadState = AppGridLoadState(
                isRefreshing = state.isRefreshing,
                isLoadingMore = state.isLoadingMore,
                hasMore = state.hasMore,
                error = state.error,
            ),
            scrollToTopToken = state.revision,
            onRefresh = onRefresh,
            onLoadMore = onLoadMore,
            onRetry = onRetry,
            emptyMessage = "没有找到相关内容，换一个试试吧~",
            modifier = Modifier.fillMaxSize().alpha(if (state.showsSkeleton) 0f else 1f).then(
                if (state.showsSkeleton) Modifier.clearAndSetSemantics { } else Modifier
            ),
            gridState = gridState,
            horizontalPadding = 14.dp,
            bottomPadding = 24.dp,
            emptyContent = {
                TextbookEmptyState(
                    message = if (state.error != null) "教材加载失败，请稍后重试" else "没有找到相关内容，换一个试试吧~",
                    modifier = Modifier.padding(top = 63.dp),
                    onClick = if (state.error != null) { {
                        scope.launch {
                        state.retry()
                    }
                    } } else null,
                )
            },
        ) { book -> TextbookCard(textbook = book, onClick = { onBook(book) }) }
        // Drawn after the grid in the same Box, so the skeleton covers it.
        if (state.showsSkeleton) TextbookGridSkeleton()
    }
}

@Composable
private fun TextbookCard(textbook: Textbook, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appPlainClickable { onClick() }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = "查看${textbook.title}"
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        TextbookCover(
            book = textbook,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.74062663f)
                .clip(RoundedCornerShape(16.dp)),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = textbook.title,
            color = AppColors.textPrimaryElevated,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Grade name and semester are joined with no separator between them.
        Text(
            text = textbook.gradeName + textbook.semester,
            color = TagText,
            fontSize = 10.sp,
            lineHeight = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .background(AppColors.surfaceWarningSubtle, Pill)
                .padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun TextbookCover(book: Textbook, modifier: Modifier) {
    // When the image is not available yet, or at all, the same modifier is applied to a plain box,
    // so the card's size doesn't jump when the bitmap arrives.
    val bitmap = rememberListenCoverImage(book.coverUrl)
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = modifier.background(AppColors.surfaceSecondary))
    }
}



@Composable
private fun TextbookFilterPanel(
    state: TextbookListState,
    onEditionClick: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.Center) {
            Text("筛选", fontSize = 16.sp, color = AppColors.textPrimary, fontWeight = FontWeight.Medium)
        }
        // Before options load, the grade list is empty and only the "all" option is shown.
        val grades = state.options?.grades.orEmpty()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("年级", fontSize = 14.sp, lineHeight = 21.sp, color = AppColors.textPrimary)
            val gradeOptions = listOf(TextbookOption(bizId = "", name = "全部", common = false)) + grades
            // Options are laid out three per row. For example, six grades plus "all" make seven
            // options, giving rows of 3, 3 and 1, and the last row gets two spacers.
            gradeOptions.chunked(3).forEach { rowOptions ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowOptions.forEach { option ->
                        // The "all" option has an empty id and is selected when no grade is set.
                        val value = option.id.ifEmpty { null }
                        // Selection is compared against the draft, not the applied filter. Choices
                        // only take effect once confirm runs confirmFilter.
                        OptionButton(option.name, state.draft.gradeId == value, Modifier.weight(1f)) {
                            state.onGradeSelected(option)
                        }
                    }
                    // Fill the last row so every option keeps the same width.
                    repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // Tapping this row closes the sheet branch and opens the edition picker. The picker's
        // selection comes back through selectEditionOption.
        Row(
            modifier = Modifier.fillMaxWidth().clip(Pill).background(OptionBackground)
                .appPlainClickable(onClick = onEditionClick)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("教材版本", fontSize = 14.sp, lineHeight = 21.sp, color = AppColors.textPrimary)
            Spacer(Modifier.weight(1f))
            // Shows the draft edition's name, with a fallback label when no edition is set or its
            // name can't be found.
            val editionName = state.editionName(state.draft.editionId) ?: "未选择"
            Text(
                text = editionName,
                modifier = Modifier.widthIn(max = 180.dp),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                color = AppColors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(painterResource(R.drawable.textbook_chevron), null, Modifier.size(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Reset changes only the draft and leaves the sheet open. The applied filter stays as
            // it was until confirm is pressed.
            PanelButton(
                text = "重置",
                background = AppColors.surfaceSecondary,
                textColor = AppColors.textPrimary.copy(alpha = 0.80f),
                modifier = Modifier.weight(1f),
                onClick = state::resetDraft,
            )
            PanelButton(
                text = "确认",
                background = AppColors.brandPrimary,
                modifier = Modifier.weight(1f),
                onClick = onConfirm,
            )
        }
    }
}


// An empty option id clears the grade filter.
private fun TextbookListState.onGradeSelected(option: TextbookOption) {
    selectGrade(option.id.ifEmpty { null })
}

@Composable
private fun OptionButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The semantics lambda is rebuilt only when the selection changes. RadioButton lets
    // accessibility services announce the grade options as a single-choice group.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
        {
            this.selected = selected
            role = Role.RadioButton
        }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(Pill)
            .background(if (selected) SelectedBackground else OptionBackground)
            .appPlainClickable(onClick = onClick)
            .semantics(properties = semanticsBlock)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) TagText else AppColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 18.sp
        )
    }
}

@Composable
private fun PanelButton(
    text: String,
    background: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    textColor: Color = AppColors.textPrimary,
) {
    // With no key, the same lambda is reused for the button's whole lifetime.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember {
        {
            role = Role.Button
        }
    }
    Box(
        modifier = modifier
            .clip(Pill)
            .background(background)
            .appPlainClickable(onClick = onClick)
            .semantics(properties = semanticsBlock)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    }
}

@Composable
@Preview(widthDp = 360, heightDp = 760)
private fun TextbookListPreview() {
    AppTheme {
        TextbookBanner(height = 201.dp, top = 24.dp, onBack = {})
    }
}

@Composable
private fun TextbookGridSkeleton() {
    // One description is given for the whole placeholder, and the tiles themselves expose no
    // semantics.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfacePrimary)
            .clearAndSetSemantics { contentDescription = "教材加载中" }
    ) {
        // The column count comes from the available width. For example, 700dp gives 3 columns and
        // 400dp gives 2.
        val columns = when {
            maxWidth >= 840.dp -> 4
            maxWidth >= 600.dp -> 3
            else -> 2
        }
        // Scrolling is disabled and a fixed eight tiles are shown, since the placeholder only has
        // to fill the visible area.
        LazyVerticalGrid(columns = GridCells.Fixed(columns), userScrollEnabled = false, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(36.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            items(8) { TextbookCardSkeleton(Modifier.fillMaxWidth()) }
        }
    }
}

// Setter for the selected-textbook state held by the list content.
private fun MutableState<Textbook?>.set(value: Textbook) { this.value = value }

// One placeholder tile in the shape of TextbookCard: cover, title and grade pill.
@Composable
private fun TextbookCardSkeleton(modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Uses the same aspect ratio and corner radius as TextbookCover, so the real cards take
        // the placeholder's place without a layout jump.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.74062663f)
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.surfaceSecondary)
        )
        Spacer(Modifier.height(4.dp))
        // At the default font scale, the 20dp block matches the title's 20sp line height. The 19dp
        // block matches the grade pill's 15sp line plus 2dp of padding above and below.
        AppSkeletonBlock(20.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
        AppSkeletonBlock(19.dp, width = 52.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
    }
}
