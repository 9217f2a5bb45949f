package com.zalvoza.translator.features.settings.ota

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppScreen
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable
import kotlin.math.roundToInt

/**
 * Collects the feature's state and dialog flows, starts the upgrade at most once per feature
 * instance when asked, and stacks a progress overlay and an info dialog over the page content.
 */
@Composable
fun JieliOtaUpgradeScreen(
    feature: JieliOtaFeature,
    autoStartOnAppear: Boolean = false,
    onAutoStartConsumed: () -> Unit = {},
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val stateDelegate = feature.state.collectAsState()
    val state by stateDelegate
    val dialogState by feature.dialogState.collectAsState()
    // Back is refused only during InProgress, the same condition that shows the progress overlay,
    // so the user cannot leave while the overlay covers the page.
    val shouldBlockBack = state.phase == JieliOtaViewPhase.InProgress
    // Keyed on feature, so the flag resets for a new feature instance and that instance can
    // auto-start once, while recompositions of the same instance keep it true.
    var didAutoStart by remember(feature) { mutableStateOf(false) }
    // This effect relaunches whenever feature or autoStartOnAppear changes; didAutoStart stops a
    // second start if the flag flips false and back to true for the same feature.
    LaunchedEffect(feature, autoStartOnAppear) {
        // This runs on every launch of the effect, not only the first appearance, so it can be
        // called again while the page is still shown.
        feature.markOtaUpgradePageAppeared()
        if (autoStartOnAppear && !didAutoStart) {
            didAutoStart = true
            // The caller is told before the upgrade starts, so it can clear its own auto-start
            // request and not pass true again on a later visit.
            onAutoStartConsumed()
            feature.startHardwareUpgrade()
        }
    }
    // Runs when the screen leaves composition or feature changes, so leaving the screen by any
    // path tells the feature the page is gone.
    DisposableEffect(feature) {
        onDispose {
            feature.markOtaUpgradePageDisappeared()
        }
    }

    // The gesture stays enabled in every phase; during InProgress the callback simply does
    // nothing, so a back swipe is taken but ignored.
    AppInteractivePopGestureEnabled(
        enabled = true,
        onBack = { if (!shouldBlockBack) onBack() },
    ) {
        // Later children of a Box draw on top, so the overlay covers AppScreen and the dialog
        // comes last.
        Box(modifier = modifier.fillMaxSize()) {
            AppScreen(
                background = otaScreenBackground,
            ) {
                // The call's result is invoked with the AppScreen content receiver, so the page
                // body is built in that scope.
                JieliOtaUpgradeBoxContent(
                    shouldBlockBack = shouldBlockBack,
                    onBack = onBack,
                    feature = feature,
                    stateDelegate = stateDelegate,
                )(this)
            }
            if (state.phase == JieliOtaViewPhase.InProgress) {
                JieliOtaProgressOverlay(
                    progress = state.progress,
                    statusText = state.statusText,
                )
            }
            // Only a confirm button is shown because cancelTitle is null; dismissing and confirming
            // both close the dialog.
            dialogState?.let { dialog ->
                AppConfirmationDialog(
                    title = dialog.title,
                    message = dialog.message,
                    cancelTitle = null,
                    confirmTitle = "知道了",
                    onCancel = feature::dismissDialog,
                    onConfirm = feature::dismissDialog,
                )
            }
        }
    }
}

/**
 * A rounded card with a title, current and latest version rows, and an optional full-width upgrade
 * button.
 */
@Composable
internal fun JieliOtaVersionCard(
    name: String,
    currentVersion: String,
    latestVersion: String,
    showUpgradeButton: Boolean,
    onUpgradeClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = name,
            color = SettingsColors.textPrimary,
            style = AppTextStyles.bodyLargeMedium.textStyle,
        )
        // The inner column uses the same background and corner radius as the card, so the two
        // version rows read as part of it with no visible border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SettingsColors.cardBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            VersionRow(label = "当前版本", version = currentVersion)
            VersionRow(label = "最新版本", version = latestVersion)
        }
        // When false, nothing is drawn here and the card ends after the version rows.
        if (showUpgradeButton) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(AppColors.brandPrimary)
                    .appPlainClickable(onClick = onUpgradeClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "立即升级",
                    color = AppColors.textPrimary,
                    style = AppTextStyles.bodyLargeMedium.textStyle,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun VersionRow(
    label: String,
    version: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = SettingsColors.textPrimary,
            style = AppTextStyles.bodyLarge.textStyle,
        )
        // The weighted spacer takes all the free width, pushing the version text to the row's
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        // Long versions are cut to one line with an ellipsis so the fixed 54dp row height holds.
        Text(
            text = version.asDisplayVersion(),
            color = AppColors.textSecondary,
            style = AppTextStyles.body.textStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Adds a "v" prefix for display. Example: "1.2.3" becomes "v1.2.3"; "V2.0" stays as is.
 */
private fun String.asDisplayVersion(): String {
    val trimmed = trim()
    // The checks use the trimmed text, but both branches return or prefix the original string, so
    // surrounding spaces are kept.
    return if (trimmed.isEmpty() || trimmed == "--" || trimmed.startsWith("v", ignoreCase = true)) {
        this
    } else {
        "v$this"
    }
}

@Composable
private fun JieliOtaProgressOverlay(
    progress: Float,
    statusText: String,
) {
    // A near-opaque black layer fills the whole screen and centres the progress bar and message,
    // with 28dp side margins.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The white track takes the width left after the 40dp percent label and the 10dp
                // gap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(7.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White),
                ) {
                    // The fill fraction is clamped, so progress 1.3 draws a full bar and -0.2 an
                    // empty one.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(50))
                            .background(AppColors.brandPrimary),
                    )
                }
                // The label is not clamped: 0.456 gives 45.6, which rounds to "46%". The fixed
                // 40dp width keeps the track length steady as the digit count changes.
                Text(
                    text = "${(progress * 100).roundToInt()}%",
                    modifier = Modifier.width(40.dp),
                    color = AppColors.brandPrimary,
                    style = AppTextStyles.body.textStyle,
                    textAlign = TextAlign.End,
                )
            }
            // An empty statusText falls back to a default message telling the user not to close
            // the app during the upgrade.
            Text(
                text = statusText.ifEmpty { "硬件升级中，请不要关闭奇多多口语宝" },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 319.dp),
                color = Color.White,
                style = AppTextStyles.body.textStyle,
                textAlign = TextAlign.Center,
            )
        }
    }
}
