/*
 * Shows a textbook route's words one card at a time, driven by a TextbookWordsState built per
 * route and service. The composable ties that state's lifecycle to composition: it loads once per
 * state, is closed when it leaves, and is asked before any exit through requestBack or
 * nextOrComplete. The middle area shows a spinner, an error with retry, the current word card or
 * an empty message, checked in that order. The bottom row steps between words.
 */
package com.zalvoza.translator.features.textbooks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.features.textbooks.reporting.NoopTextbookLearningReporter
import com.zalvoza.translator.features.textbooks.reporting.TextbookLearningReporting
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable
import kotlinx.coroutines.launch

/**
 * The words of one route, one card at a time, with previous and next; back leaves unless the
 * state shows its exit feedback instead.
 */
@Composable
fun TextbookWordsScreen(
    route: TextbookWordRoute,
    onBack: () -> Unit,
    service: TextbookWordsService,
    favoriteService: TextbookFavoriteService = UnavailableTextbookFavoriteService,
    playback: TextbookAudioPlayback? = null,
    onWordEvent: ((TextbookWordEvent) -> Unit)? = null,
    audioPlaying: (() -> TextbookAudioPlaying)? = null,
    session: TextbookDeviceSession? = null,
    reporting: TextbookLearningReporting = NoopTextbookLearningReporter,
) {
    // Handed to the state as playbackScope and also used for retries, so both stop when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on route and service only: changing either builds a new state, and the effects keyed
    // on state close the old one and load the new. The other arguments are read only when the
    // state is built, so later changes to them reach it only with a new route or service.
    val state = remember(route, service) {
        // audioPlaying is invoked once here, not on every recomposition.
        TextbookWordsState(
            route = route,
            service = service,
            favoriteService = favoriteService,
            audioPlayer = audioPlaying?.invoke(),
            playbackScope = scope,
            deviceSession = session,
            learningReporter = reporting,
        )
    }
    // Header back and system back share this, so both go through requestBack; when it returns
    // false the screen stays open.
    val leave = { if (state.requestBack()) onBack() }
    // Closes the state when it is replaced or the screen leaves.
    DisposableEffect(state) { onDispose { state.close() } }
    // Starts loading once per state; a new state cancels this effect and starts its own.
    LaunchedEffect(state) { runLoad(state) }
    BackHandler(onBack = leave)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        AppPageHeader(title = route.scope.title, onBack = leave)
        val word = state.current
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                // isLoading is checked first, so the spinner shows even if an error is also set.
                state.isLoading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                state.error != null -> TextbookEmptyState(
                    message = state.error.orEmpty(),
                    onClick = { scope.launch { state.load() } },
                )
                word != null -> TextbookWordCard(
                    word = word,
                    revealed = state.revealed,
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    playback = playback,
                    onReveal = state::reveal,
                    onPronunciation = state::pronounce,
                )
                else -> TextbookEmptyState(message = "当前教材暂时没有可学习内容")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "上一个",
                color = if (state.canPrevious) AppColors.textPrimary else AppColors.textTertiary,
                fontSize = 16.sp,
                modifier = Modifier.appPlainClickable { state.previous() },
            )
            Text(
                text = "下一个",
                color = if (state.canNext) AppColors.textPrimary else AppColors.textTertiary,
                fontSize = 16.sp,
                modifier = Modifier.appPlainClickable { if (state.nextOrComplete()) onBack() },
            )
        }
    }
}
