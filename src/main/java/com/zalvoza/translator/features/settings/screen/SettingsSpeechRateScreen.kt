/*
 * Builds the speech-rate settings page: one stored setting per TTS scope is read as a flow,
 * collected into Compose state and handed to the page content together with the screen's coroutine
 * scope and the store that saveSetting needs to write changes. activeTooltip is a single nullable
 * scope, so at most one card's description can be marked open at a time. The slider draws from the
 * setting it is given and turns pointer positions into ticks through updateFromX. Its long-lived
 * gesture coroutine reads the latest setting and callback through rememberUpdatedState holders
 * rather than the values from the first composition.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.features.settings.styling.SettingsTypography
import com.zalvoza.translator.services.tts.TTSSpeechRateScope
import com.zalvoza.translator.services.tts.TTSSpeechRateSetting
import com.zalvoza.translator.services.tts.TTSSpeechRateSettingsStore
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppScreen
import com.zalvoza.translator.shared.appPlainClickable
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The speech-rate page: one card per TTS scope, each saved to the feature's store as soon as it
 * changes. The values come from the store's flows, so a saved rate shows at once.
 */
@Composable
fun SettingsSpeechRateScreen(
    feature: SettingsFeature,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the screen's time in composition; work launched through it is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val store = feature.speechRateSettingsStore
    // Holds the scope whose description is showing, or null when no tooltip is open.
    val activeTooltip = remember { mutableStateOf<TTSSpeechRateScope?>(null) }
    // remember(store) keeps the same flow object across recompositions, so collectAsState does not
    // restart collection each time; a different store yields a new flow. Default is shown until
    // the first value arrives.
    val conversationSetting = remember(store) { store.values(TTSSpeechRateScope.Conversation) }
        .collectAsState(initial = TTSSpeechRateSetting.Default)
    // Same pattern as the conversation setting, for the scenario-practice scope.
    val scenarioPracticeSetting = remember(store) { store.values(TTSSpeechRateScope.ScenarioPractice) }
        .collectAsState(initial = TTSSpeechRateSetting.Default)

    AppInteractivePopGestureEnabled(enabled = false, onBack = onBack) {
        AppScreen(
            modifier = modifier,
            background = ComposableSingletonsSettingsSpeechRateScreen.settingsSpeechRatePageBackground,
        ) {
            SettingsSpeechRateScreenContent(
                activeTooltip = activeTooltip,
                onBack = onBack,
                scope = scope,
                store = store,
                conversationSetting = conversationSetting,
                scenarioPracticeSetting = scenarioPracticeSetting,
            )
        }
    }
}

/**
 * Setting null closes whichever tooltip is open, since only one scope can be held.
 */
internal fun dismissTooltip(activeTooltip: MutableState<TTSSpeechRateScope?>) {
    activeTooltip.value = null
}

/**
 * Saves in the screen's scope, so the write outlives the gesture that asked for it.
 */
internal fun saveSetting(
    scope: CoroutineScope,
    store: TTSSpeechRateSettingsStore,
    speechRateScope: TTSSpeechRateScope,
    setting: TTSSpeechRateSetting,
) {
    // launch returns at once and the save runs later; if the scope is cancelled first, the save is
    // cancelled with it.
    scope.launch {
        store.save(speechRateScope, setting)
    }
}

/**
 * One scope's card: title with an info button, the current rate, a tick slider from minTick to
 * maxTick and, while showTooltip is true, the description. onInfoClick gets whether the tooltip was
 * showing.
 */
@Composable
internal fun SpeechRateCard(
    title: String,
    setting: TTSSpeechRateSetting,
    description: String,
    showTooltip: Boolean,
    onInfoClick: (Boolean) -> Unit,
    onSettingChange: (TTSSpeechRateSetting) -> Unit,
    onDismissTooltip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = title, style = SettingsTypography.rowTitle.textStyle, color = SettingsColors.textPrimary)
            Image(
                painter = painterResource(AppArtwork.info),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(16.dp)
                    .appPlainClickable(onClick = { onInfoClick(showTooltip) }),
            )
            // The weighted spacer pushes the rate text to the right edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = setting.displayText(),
                style = SettingsTypography.permissionStatus.textStyle,
                color = SettingsColors.textPrimary,
            )
        }
        // The description is only composed while showTooltip is true; tapping it calls
        // onDismissTooltip.
        if (showTooltip) {
            Text(
                text = description,
                style = SettingsTypography.secondaryText.textStyle,
                color = SettingsColors.textSecondary,
                modifier = Modifier.appPlainClickable(onClick = onDismissTooltip),
            )
        }
        // The slider receives the dismiss callback as onInteractionStarted, handing it on to the
        // drag handling.
        SpeechRateSlider(
            setting = setting,
            onInteractionStarted = onDismissTooltip,
            onSettingChange = onSettingChange,
            modifier = Modifier.fillMaxWidth().height(24.dp),
        )
    }
}

/**
 * Draws a track, a brand-coloured fill up to the thumb and a white thumb for the given tick. The
 * measured width is kept in widthPx so pointer handling can turn an x position into a tick.
 */
@Composable
private fun SpeechRateSlider(
    setting: TTSSpeechRateSetting,
    onInteractionStarted: () -> Unit,
    onSettingChange: (TTSSpeechRateSetting) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stays 0 until the first layout, and updateFromX ignores touches while it is 0.
    val widthPx = remember { mutableIntStateOf(0) }
    // pointerInput(Unit) is never restarted, so it reads the latest setting and callback through
    // these State holders instead of values captured on the first composition.
    val currentSetting = rememberUpdatedState(setting)
    val currentOnSettingChange = rememberUpdatedState(onSettingChange)
    val minTick = TTSSpeechRateSetting.minTick
    val maxTick = TTSSpeechRateSetting.maxTick
    Box(
        modifier = modifier
            .onSizeChanged { widthPx.intValue = it.width }
            .pointerInput(Unit) {
                // Each pass runs one awaitSpeechRateDrag in a pointer-event scope and then starts
                // over; the loop ends only when the gesture coroutine is cancelled.
                while (true) {
                    awaitPointerEventScope {
                        awaitSpeechRateDrag(
                            onInteractionStarted = onInteractionStarted,
                            widthPx = widthPx,
                            minTick = minTick,
                            maxTick = maxTick,
                            currentSetting = currentSetting,
                            currentOnSettingChange = currentOnSettingChange,
                        )
                    }
                }
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val trackHeight = 4.dp.toPx()
            val thumbRadius = 12.dp.toPx()
            val centerY = size.height / 2f
            // Kept at least 1 px so the drawing maths has a positive width before a real size is
            // known.
            val width = size.width.coerceAtLeast(1f)
            // Position of the tick within the allowed range, from 0 to 1. If minTick were 5 and
            // maxTick 15, tick 10 would give 0.5.
            val progress = (setting.tick - minTick).toFloat() / (maxTick - minTick).toFloat()
            // The thumb centre runs from thumbRadius to width minus thumbRadius so the whole
            // circle stays inside. Width 300 px, radius 36 px, progress 0.5: 36 + 228 × 0.5 = 150.
            val thumbX = thumbRadius + (width - thumbRadius * 2f).coerceAtLeast(0f) * progress
            // Unfilled track across the full width.
            drawRoundRect(
                color = SettingsColors.background,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(width, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            // Filled part ends at the thumb centre, so it grows with progress.
            drawRoundRect(
                color = AppColors.brandPrimary,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(thumbX, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            // Drawn last so the thumb sits on top of both track layers.
            drawCircle(color = Color.White, radius = thumbRadius, center = Offset(thumbX, centerY))
        }
    }
}

/**
 * Maps a pointer x to the nearest tick and reports it only when it differs from the current one.
 * Before the first layout the width is 0 and touches are ignored.
 */
internal fun updateFromX(
    widthPx: MutableIntState,
    minTick: Int,
    maxTick: Int,
    currentSetting: State<TTSSpeechRateSetting>,
    currentOnSettingChange: State<(TTSSpeechRateSetting) -> Unit>,
    x: Float,
) {
    val width = widthPx.intValue
    if (width <= 0) return
    // coerceIn clamps drags past either edge to the end ticks.
    val fraction = (x / width.toFloat()).coerceIn(0f, 1f)
    // Rounds to the nearest tick. Width 300, x 155, minTick 5, maxTick 15: fraction 0.517, times
    // 10 is 5.17, rounded to 5, so tick 10.
    val tick = minTick + (fraction * (maxTick - minTick)).roundToInt()
    // Moves that stay on the same tick do not call onSettingChange, so a drag reports once per
    // tick crossed, not once per pointer event.
    if (tick != currentSetting.value.tick) {
        currentOnSettingChange.value(TTSSpeechRateSetting.fromTick(tick))
    }
}
