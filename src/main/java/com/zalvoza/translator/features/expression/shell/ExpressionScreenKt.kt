/*
 * Draws the expression screen's header entry icons and holds the plain helpers the screen uses to
 * turn device mode intents and user taps into mode changes. ScenarioPracticeEntryIcon wraps
 * HeaderActionEntry in a clickable box and lays a loading spinner and notification dot over its
 * icon band. The mode helpers map each ExpressionDeviceModeIntent to a mode, and
 * handleModeSelection decides between switching at once and asking for confirmation. The
 * page-context helpers push app activity and history visibility into both the translation and
 * correction contents together, so the two stay in step.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.appPlainClickable
import androidx.lifecycle.Lifecycle
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionPageContext

/**
 * The whole 40dp box is the click target, and enabled is passed to appPlainClickable. The overlay
 * is a 40x24dp band aligned to the top, matching the icon band inside HeaderActionEntry, so the
 * spinner and dot line up with the 24dp icon circle rather than the label.
 */
@Composable
internal fun ScenarioPracticeEntryIcon(
    hasNotificationDot: Boolean,
    isLoading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .appPlainClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        HeaderActionEntry(
            label = "情景练习",
            iconRes = AppArtwork.scenePractice,
            contentDescription = "情景练习",
            showBrandAccent = true,
        )
        // Overlay covering the icon area for the loading spinner and the notification dot
        Box(
            modifier = Modifier
                .size(width = 40.dp, height = 24.dp)
                .align(Alignment.TopCenter),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner and dot use separate checks, so both can show at once. At 27dp the
            // spinner ring is slightly wider than the 24dp circle, so it rings the icon.
            if (isLoading) {
                AppLoadingSpinner(size = 27.dp, strokeWidth = 1.4.dp, durationMillis = 900)
            }
            if (hasNotificationDot) {
                // Aligned to the top-right of the 40dp band and pulled 4dp left, the 8dp dot spans
                // 28dp to 36dp across.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-4).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(ExpressionColors.notificationDot),
                )
            }
        }
    }
}

/**
 * Heights add up to the 40dp square: a 24dp icon band, a 1dp gap and a 15dp label.
 */
@Composable
internal fun HeaderActionEntry(
    label: String,
    iconRes: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    showBrandAccent: Boolean = false,
) {
    Column(
        modifier = modifier.size(40.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(width = 40.dp, height = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Box children draw in order, so this 24dp circle sits underneath and the 16dp icon
            // drawn last stays on top of it and of the accent.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(ExpressionColors.surfacePrimary),
            )
            if (showBrandAccent) {
                // The accent is offset 1dp right and 3dp up from centre, then rotated 58 degrees.
                Box(
                    modifier = Modifier
                        .offset(x = 1.dp, y = (-3).dp)
                        .size(width = 5.dp, height = 9.dp)
                        .rotate(58f)
                        .clip(CircleShape)
                        .background(ExpressionColors.brandPrimary),
                )
            }
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
            )
        }
        // The label is fixed to 40x15dp with one line, so longer labels are cut.
        Text(
            text = label,
            modifier = Modifier.size(width = 40.dp, height = 15.dp),
            color = ExpressionColors.textPrimary,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                fontSize = 10.sp,
                lineHeight = 15.sp,
            ),
        )
    }
}

/**
 * Stop intents keep the current mode: StopCorrection while Translation is selected returns
 * Translation.
 */
internal fun targetContentMode(
    intent: ExpressionDeviceModeIntent,
    selectedMode: ExpressionMode
): ExpressionMode {
    return when (intent) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> selectedMode
    }
}

/**
 * This uses the same mapping as targetContentMode, but stop intents give null, so callers can tell
 * that no recognition should start.
 */
internal fun appRecognitionTargetMode(intent: ExpressionDeviceModeIntent): ExpressionMode? {
    return when (intent) {
        ExpressionDeviceModeIntent.StartTranslation,
        ExpressionDeviceModeIntent.SwitchToTranslation -> ExpressionMode.Translation
        ExpressionDeviceModeIntent.StartCorrection,
        ExpressionDeviceModeIntent.SwitchToCorrection -> ExpressionMode.Correction
        ExpressionDeviceModeIntent.StopTranslation,
        ExpressionDeviceModeIntent.StopCorrection -> null
    }
}

/**
 * Checks run in order: a lock or re-selecting the current mode does nothing. Running recognition
 * asks for confirmation. Otherwise the switch happens directly.
 */
internal fun handleModeSelection(
    mode: ExpressionMode,
    selectedMode: ExpressionMode,
    activeModeContent: ExpressionModeContent,
    isModeSelectionLocked: Boolean = false,
    onDirectSwitch: () -> Unit,
    onConfirmRequired: (ExpressionModeSwitchRequest) -> Unit
) {
    if (isModeSelectionLocked || mode == selectedMode) {
        return
    }

    // On this path neither dismissInactivityBanner nor onDirectSwitch runs, so the switch is left
    // to whoever handles the request.
    if (activeModeContent.isRecognitionRunning()) {
        onConfirmRequired(
            ExpressionModeSwitchRequest(
                sourceMode = selectedMode,
                targetMode = mode
            )
        )
        return
    }

    // The banner is dismissed on the outgoing content before the switch callback runs.
    activeModeContent.dismissInactivityBanner()
    onDirectSwitch()
}

/**
 * Both contents get the same isAppActive, but only the selected mode's content sees its history as
 * visible. For example, selecting Correction hides Translation's history.
 */
internal fun updateExpressionModePageContexts(
    selectedMode: ExpressionMode,
    isAppActive: Boolean,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent
) {
    translationContent.updatePageContext(
        ExpressionPageContext(
            isAppActive = isAppActive,
            isHistoryVisible = selectedMode == ExpressionMode.Translation
        )
    )
    correctionContent.updatePageContext(
        ExpressionPageContext(
            isAppActive = isAppActive,
            isHistoryVisible = selectedMode == ExpressionMode.Correction
        )
    )
}

/**
 * When the screen goes away, one shared context hides history in both contents while still passing
 * on isAppActive.
 */
internal fun updateExpressionModePageContextsForDisappear(
    isAppActive: Boolean,
    translationContent: ExpressionModeContent,
    correctionContent: ExpressionModeContent
) {
    val context = ExpressionPageContext(
        isAppActive = isAppActive,
        isHistoryVisible = false
    )
    translationContent.updatePageContext(context)
    correctionContent.updatePageContext(context)
}

/**
 * This is true only at RESUMED, so a STARTED but paused screen counts as inactive.
 */
internal fun expressionScreenIsAppActive(
    lifecycleState: Lifecycle.State
): Boolean {
    return lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
}
