package com.zalvoza.translator.features.textbooks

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppColors
import kotlinx.coroutines.launch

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
    val coroutineScope = rememberCoroutineScope()
    var selectedTextbook by remember { mutableStateOf<Textbook?>(null) }
    var isEditionPickerOpen by remember { mutableStateOf(false) }
    val isTextbookDetailVisible = selectedTextbook != null
    // Enables the automatic connection dialog only while a textbook detail is shown. When the key
    // changes, onDispose runs before the new setup, and leaving the screen also resets the dialog
    // to off with no presentation.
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
    val gridState = rememberLazyGridState()
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Example: a 24dp status bar gives a 201dp header.
    val headerHeight = 177.dp + topInset
    BackHandler(onBack = onBack)
    // Kept apart from the options load so the two run concurrently. Both restart only when a
    // different state instance is passed.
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
        // Branch order sets priority: detail, then edition picker, then the list. Only one is
        // composed, so the list's sheet and its back handler are gone while either overlay shows.
        if (selectedTextbook != null) {
            // Starts when the detail appears and is cancelled when it closes or deviceSession
            // changes.
            LaunchedEffect(deviceSession) {
                deviceSession?.observeConnection()
            }
            TextbookDetailScreen(
                textbook = requireNotNull(selectedTextbook),
                onClose = { selectedTextbook = null },
                service = detailService,
                detailAction = detailAction,
                wordsService = wordsService,
                onWordEvent = onWordEvent,
                favoriteService = favoriteService,
                audioPlayback = audioPlayback,
                audioPlaying = audioPlaying,
                deviceSession = deviceSession,
                learningReporting = learningReporting,
            )
        } else if (isEditionPickerOpen) {
            TextbookEditionScreen(
                service = editionService,
                selectedEditionId = state.draft.editionId,
                onBack = { isEditionPickerOpen = false },
                onClose = { option ->
                    state.selectEditionOption(option)
                    isEditionPickerOpen = false
                },
            )
        } else {
            TextbookBanner(
                totalHeight = headerHeight,
                topInset = topInset,
                onBack = onBack,
            )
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
                    // The filter is opened before the picker. isFilterOpen stays true while the
                    // picker replaces the list, so the sheet reappears when the picker closes.
                    TextbookFilterBar(
                        state = state,
                        onEditionClick = {
                            state.openFilter()
                            isEditionPickerOpen = true
                        },
                        onLearningStatusClick = {
                            coroutineScope.launch {
                                // Suspending calls run in the composition's scope and are
                                // cancelled if this content leaves composition.
                                state.closeFilterAndRefresh()
                            }
                        },
                        onSortClick = {
                            coroutineScope.launch {
                                state.toggleSortOrder()
                            }
                        },
                    )
                    TextbookGrid(
                        state = state,
                        gridState = gridState,
                        modifier = Modifier.weight(1f),
                        onOpenTextbook = { selectedTextbook = it },
                    )
                }
            }

            val coversState = state
            if (coversState.isFilterOpen) {
                AppBottomSheet(
                    onDismiss = { coversState.closeFilter() },
                    containerColor = AppColors.surfacePrimary,
                    scrimColor = Color.Black.copy(alpha = 0.9f),
                ) {
                    TextbookFilterPanel(
                        state = state,
                        onEditionClick = {
                            isEditionPickerOpen = true
                        },
                        onApply = {
                            coroutineScope.launch {
                                state.closeFilterAndRefresh()
                            }
                        },
                    )
                }
                // Registered after the handler above, so while the sheet is open Back closes the
                // sheet instead of leaving the screen.
                BackHandler { coversState.closeFilter() }
            }
        }
    }
}
