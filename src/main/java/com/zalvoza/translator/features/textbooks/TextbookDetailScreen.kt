/*
 * Shows one textbook's detail page: a summary, two whole-book action cards and the unit list, all
 * read from a TextbookDetailState that a LaunchedEffect loads. Every tap goes through the local
 * dispatch lambda. It cancels the running action job, then does one of three things: launches
 * dispatchPlayback for play actions when a device session exists, passes the action to onAction,
 * or turns it into a word route. A non-null word route replaces the whole page with
 * TextbookWordsScreen until that screen's back clears the route. While loading, skeleton blocks
 * stand in for the summary, cards and list, and on error an empty state with a retry tap replaces
 * them.
 */
package com.zalvoza.translator.features.textbooks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppSkeletonBlock
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun TextbookDetailScreen(
    book: Textbook,
    onBack: () -> Unit,
    service: TextbookDetailService = remember { HttpTextbookService() },
    onAction: ((TextbookDetail, TextbookDetailAction) -> Unit)? = null,
    wordsService: TextbookWordsService? = null,
    onWordEvent: ((TextbookWordEvent) -> Unit)? = null,
    favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    playback: TextbookAudioPlayback? = null,
    audioPlaying: (() -> TextbookAudioPlaying)? = null,
    session: TextbookDeviceSession? = null,
    reporting: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    // Keyed on book.id and service, so a new book or service builds a fresh state that the
    // LaunchedEffect below then loads. Recompositions for the same book reuse the existing state.
    val detailState = remember(book.id, service) {
        TextbookDetailState(book, service)
    }
    val scope = rememberCoroutineScope()
    // Holds the most recently launched playback job so the next dispatch can cancel it. Only the
    // playback branch assigns it, so after another action the old job stays stored, and cancelling
    // a finished job has no effect.
    val actionJob = remember { mutableStateOf<Job?>(null) }
    // Keyed on book.id, so an open word route is dropped when the screen is shown for a different
    // book.
    val wordRoute = remember(book.id) { mutableStateOf<TextbookWordRoute?>(null) }
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when scrollability flips, not on every scroll
    // offset change. When the units fit on screen, neither direction can scroll and user scrolling
    // is switched off.
    val isScrollable = remember { derivedStateOf { listState.canScrollForward || listState.canScrollBackward } }
    val dispatch: (TextbookDetailAction) -> Unit = { action ->
        actionJob.value?.cancel()
        // Playback actions run in a cancellable job when a device session is present.
        if ((action is TextbookDetailAction.PlayAll || action is TextbookDetailAction.PlayUnit) && session != null) {
            // Launched in the composition-bound scope, so playback also stops when the screen
            // leaves composition, not only when a later dispatch cancels it.
            actionJob.value = scope.launch {
                dispatchPlayback(
                    deviceSession = session,
                    detailState = detailState,
                    onAction = onAction,
                    action = action,
                    wordRouteState = wordRoute,
                )
            }
        } else {
            // Non-playback actions need loaded detail: while it is still loading or after a
            // failure, the action is silently dropped.
            val detail = detailState.detail
            if (detail != null) {
                if (onAction != null) {
                    onAction(detail, action)
                } else {
                    // With no onAction callback the action is resolved locally, and the result of
                    // detail.wordRoute becomes the route that decides whether the words screen
                    // opens.
                    wordRoute.value = detail.wordRoute(action)
                }
            }
        }
    }
    // Registered before the word-route early return, so it stays in composition on both branches.
    BackHandler(onBack = onBack)
    // Reruns only when a new state instance is created. The retry in the error view calls load
    // again through scope instead of restarting this effect.
    LaunchedEffect(detailState) {
        detailState.load()
    }

    // While a route is set, only the words screen is composed and the early return skips the whole
    // detail layout.
    wordRoute.value?.let { route ->
        val detailWordsService = remember(detailState.detail) {
            DetailTextbookWordsService(checkNotNull(detailState.detail))
        }
        TextbookWordsScreen(
            route = route,
            onBack = { wordRoute.value = null },
            service = wordsService ?: detailWordsService,
            favoriteService = favoriteService,
            playback = playback,
            onWordEvent = onWordEvent,
            audioPlaying = audioPlaying,
            session = session,
            reporting = reporting,
        )
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfacePrimary),
        contentAlignment = Alignment.TopStart,
    ) {
        // The decorative background is drawn only when there is no error, so the error view sits
        // on the plain surfacePrimary fill.
        if (detailState.error == null) TextbookDetailBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The negative offset moves the header up visually without changing the space it takes
            // in the column.
            AppPageHeader(
                onBack = onBack,
                modifier = Modifier.offset(y = (-9).dp),
                iconResId = R.drawable.textbook_detail_back,
                iconSize = 37.dp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // weight(1f) makes the error box take all space left below the header, so the empty
            // state centers in the remaining area. The message reads "Textbook failed to load,
            // please try again later".
            if (detailState.error != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    TextbookEmptyState(
                        message = "教材加载失败，请稍后重试",
                        modifier = Modifier.padding(horizontal = 24.dp),
                        onClick = { scope.launch { detailState.load() } },
                    )
                }
            } else {
                // The skeleton replaces both the summary and the action cards with placeholders of
                // the same height.
                if (detailState.showsSkeleton) {
                    TextbookDetailSummarySkeleton()
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .padding(top = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Two placeholders match the two action cards below: 64dp tall, 16dp
                        // corners, equal weights.
                        repeat(2) {
                            AppSkeletonBlock(
                                height = 64.dp,
                                modifier = Modifier.weight(1f),
                                cornerRadius = 16.dp,
                                color = Color(0xFFECECEC),
                            )
                        }
                    }
                } else {
                    DetailSummary(detailState)
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .padding(top = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Enabled only when loaded detail has at least one unit. A null detail or
                        // null units gives null, and null == true is false.
                        DetailActionCard(
                            title = "播放全部",
                            subtitle = "按序播放全部单词",
                            iconResId = R.drawable.textbook_play_all,
                            iconSize = 14,
                            enabled = detailState.detail?.units?.isNotEmpty() == true,
                            modifier = Modifier.weight(1f),
                            onClick = { dispatch(TextbookDetailAction.PlayAll) },
                        )
                        DetailActionCard(
                            title = "背诵全部",
                            subtitle = "一键复习全书单词",
                            iconResId = R.drawable.textbook_recite_all,
                            iconSize = 16,
                            enabled = detailState.detail?.units?.isNotEmpty() == true,
                            modifier = Modifier.weight(1f),
                            onClick = { dispatch(TextbookDetailAction.ReciteAll) },
                        )
                    }
                }
                // This heading appears in every non-error state, including while the skeleton is
                // shown.
                Text(
                    text = "单元列表",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 14.dp, bottom = 12.dp),
                    color = AppColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp,
                )
                if (detailState.showsSkeleton) {
                    TextbookUnitListSkeleton()
                } else if (detailState.detail?.units.isNullOrEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        TextbookEmptyState(message = "当前教材暂时没有可学习内容")
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        userScrollEnabled = isScrollable.value,
                    ) {
                        // Reached only when the check above found units non-null and non-empty in
                        // this composition.
                        val units = detailState.detail!!.units
                        items(
                            units,
                            key = { it.id },
                        ) { unit ->
                            UnitProgressCard(
                                unit = unit,
                                onClick = { dispatch(TextbookDetailAction.PlayUnit(unit)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailSummary(state: TextbookDetailState) {
    // Uses the loaded detail's book when present and otherwise the book passed to the screen, so
    // the summary can render before detail arrives.
    val book = state.detail?.book ?: state.book
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .height(107.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextbookCover(
            book = book,
            modifier = Modifier
                .size(width = 80.dp, height = 107.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = book.editionTagName.orEmpty(),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 27.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The two parts are joined with no separator, and a null part becomes an empty string.
            // For example, grade "G7" and volume "V1" give "G7V1", and only a grade gives "G7".
            Text(
                text = book.gradeTagName.orEmpty() + book.volumeName.orEmpty(),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 27.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // count stays null until detail loads, so the badge shows a dash instead of a
                // number.
                DetailCountBadge(
                    label = "单元数",
                    count = state.detail?.units?.size,
                    iconResId = R.drawable.textbook_unit_count,
                )
                DetailCountBadge(
                    label = "单词数",
                    count = state.detail?.wordCount,
                    iconResId = R.drawable.textbook_word_count,
                )
            }
        }
    }
}

@Composable
private fun DetailCountBadge(label: String, count: Int?, iconResId: Int) {
    Row(
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = "$label ${count?.toString() ?: "—"}",
            color = AppColors.textPrimary.copy(alpha = 0.8f),
            fontSize = 12.sp,
            lineHeight = 18.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun DetailActionCard(
    title: String,
    subtitle: String,
    iconResId: Int,
    iconSize: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // clip comes before background so the gradient gets the rounded corners. Padding is applied
    // after the clickable, so the whole card, including its padding, takes taps.
    Row(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFFFFF7C6), Color(0xFFFEF2AF))))
            .appPlainClickable { if (enabled) onClick() }
            .semantics {
                role = Role.Button
                contentDescription = title
                // Marks the card as disabled to accessibility services, matching the tap guard
                // above, while keeping the Button role and title.
                if (!enabled) disabled()
            }
            .padding(start = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(Color(0xFFFED700), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // iconSize arrives as a plain Int and is converted to dp here, so callers pass 14 or
            // 16 without units.
            Image(painter = painterResource(iconResId), contentDescription = null, modifier = Modifier.size(iconSize.dp))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp, maxLines = 1)
            Text(
                subtitle,
                color = AppColors.textSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun TextbookDetailBackground() {
    // Fills the screen with surfaceSecondary, and its content lambda,
    // textbookDetailHeaderBackground, draws on top within the measured constraints.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfaceSecondary),
        content = ComposableSingletonsTextbookDetailScreenKt.textbookDetailHeaderBackground,
    )
}

@Composable
private fun TextbookDetailSummarySkeleton() {
    // The same grey as the action-card placeholders, so all loading blocks look alike.
    val block = Color(0xFFECECEC)
    // clearAndSetSemantics drops the placeholders' own semantics and exposes one description,
    // "textbook detail loading", for the whole row.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .height(107.dp)
            .clearAndSetSemantics { contentDescription = "教材详情加载中" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Sizes mirror DetailSummary: an 80×107 cover, two 27dp text lines, then two badges pushed
        // to the bottom by the weighted spacer.
        AppSkeletonBlock(
            height = 107.dp,
            width = 80.dp,
            cornerRadius = 8.dp,
            color = block,
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppSkeletonBlock(
                height = 27.dp,
                cornerRadius = 8.dp,
                color = block,
            )
            AppSkeletonBlock(
                height = 27.dp,
                cornerRadius = 8.dp,
                color = block,
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AppSkeletonBlock(
                    height = 26.dp,
                    width = 89.dp,
                    cornerRadius = 8.dp,
                    color = block,
                )
                AppSkeletonBlock(
                    height = 26.dp,
                    width = 98.dp,
                    cornerRadius = 8.dp,
                    color = block,
                )
            }
        }
    }
}

@Composable
private fun TextbookUnitListSkeleton() {
    // An empty clearAndSetSemantics block hides the skeleton list from accessibility services
    // entirely.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics { },
        content = ComposableSingletonsTextbookDetailScreenKt.textbookDetailUnitListSkeleton,
    )
}

// One unit row: its title and word count; a tap plays the unit.
@Composable
private fun UnitProgressCard(unit: TextbookUnit, onClick: () -> Unit) {
    // Fixed at 56dp with a single-line title, so long unit titles are ellipsized instead of
    // growing the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .appPlainClickable(onClick = onClick)
            .semantics(properties = PlayUnitSemantics(unit))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = unit.title,
            modifier = Modifier.weight(1f),
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Shows the count followed by the word-count suffix, for example 25 gives "25词".
        Text(text = "${unit.wordCount}词", color = AppColors.textSecondary, fontSize = 12.sp)
    }
}
