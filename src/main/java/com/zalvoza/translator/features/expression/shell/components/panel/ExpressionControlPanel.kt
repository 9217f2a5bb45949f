/*
 * Renders a control panel with three parts: a one-line transcript strip, a round primary button,
 * and a row holding a small bar waveform and an accessory pill. ExpressionControlPanel reads all
 * of its content from an ExpressionControlPanelPresentation and sends taps to the two callbacks it
 * is given. The private helpers turn transcript kinds into text styles and turn each accessory
 * variant into a layout. The only state kept here is the transcript's scroll position and the
 * animated heights of the waveform bars.
 */
package com.zalvoza.translator.features.expression.shell.components.panel

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Stacks the transcript above the button group with 12dp between them. Inside the group, the
 * button and the waveform/accessory row sit 4dp apart. A null onAccessoryAction leaves the
 * accessory on screen but makes it ignore taps.
 */
@Composable
fun ExpressionControlPanel(
    presentation: ExpressionControlPanelPresentation,
    onPrimaryAction: () -> Unit,
    onAccessoryAction: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ExpressionControlPanelTranscript(
            text = presentation.transcriptText,
            kind = presentation.transcriptKind
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An 80dp gradient circle. Its clickability depends only on isPrimaryActionDisabled,
            // so showing the spinner does not turn clicks off by itself.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                ExpressionColors.controlGradientStart,
                                ExpressionColors.controlGradientEnd
                            )
                        )
                    )
                    .appPlainClickable(enabled = !presentation.isPrimaryActionDisabled, onPrimaryAction),
                contentAlignment = Alignment.Center
            ) {
                if (presentation.showsPrimaryActionSpinner) {
                    AppLoadingSpinner(
                        size = 32.dp,
                        color = ExpressionColors.controlForeground,
                        strokeWidth = 4.dp
                    )
                } else {
                    // The icon is chosen by an exact string match on "stop-fill". Any other name
                    // falls back to the play glyph, and both glyphs are tinted with the control
                    // foreground color.
                    Image(
                        painter = painterResource(
                            if (presentation.primaryActionIconName == "stop-fill") {
                                ExpressionArtwork.stopFill
                            } else {
                                ExpressionArtwork.playFill
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        colorFilter = ColorFilter.tint(ExpressionColors.controlForeground)
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ExpressionControlWaveform(heights = presentation.waveformHeights)
                // Weighted spacer that takes up all leftover width, pushing the accessory to the
                // trailing edge while the waveform stays at the start.
                Spacer(modifier = Modifier.weight(1f))
                ExpressionControlAccessory(
                    presentation = presentation.accessory,
                    onAction = onAccessoryAction
                )
            }
        }
    }
}

@Composable
private fun ExpressionControlPanelTranscript(
    text: String,
    kind: ExpressionControlPanelPresentation.TranscriptKind
) {
    // The effect is keyed on maxValue as well as text. maxValue can change after layout measures
    // the new text width, so this reruns the scroll once the real width is known.
    val scrollState = rememberScrollState()
    // Keep the latest part of the transcript in view as it grows.
    LaunchedEffect(text, scrollState.maxValue) {
        scrollState.scrollTo(scrollState.maxValue)
    }
    // The box has a fixed 24dp height and clips anything that scrolls out of it. Center alignment
    // only shows when the text is narrower than the panel.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Wrapping is off and the text is limited to one line, so a long transcript grows
            // sideways and can be scrolled instead of breaking onto a new line.
            Text(
                text = text,
                style = kind.textStyle(),
                color = kind.textColor(),
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * The when has no else branch, so it must list every kind. Adding a kind needs a new branch here
 * and in textColor.
 */
private fun ExpressionControlPanelPresentation.TranscriptKind.textStyle(): TextStyle = when (this) {
    ExpressionControlPanelPresentation.TranscriptKind.Prompt ->
        ExpressionTypography.controlPanelPrompt.textStyle

    ExpressionControlPanelPresentation.TranscriptKind.Preview ->
        ExpressionTypography.controlPanelPreview.textStyle
}

/**
 * Prompt text uses a fixed literal color at 60% opacity instead of an ExpressionColors token,
 * while Preview uses the primary text color.
 */
private fun ExpressionControlPanelPresentation.TranscriptKind.textColor() = when (this) {
    ExpressionControlPanelPresentation.TranscriptKind.Prompt ->
        Color(0xFF252722).copy(alpha = 0.6f)

    ExpressionControlPanelPresentation.TranscriptKind.Preview ->
        ExpressionColors.textPrimary
}

/**
 * Renders one of three accessory variants as a 24dp pill with the same chrome for all. Button and
 * FixedButton follow their isEnabled flag for both tapping and looks. Label is never tappable yet
 * is drawn at full opacity. Because tapping also needs a non-null onAction, an enabled button with
 * no callback looks active but does nothing.
 */
@Composable
private fun ExpressionControlAccessory(
    presentation: ExpressionControlPanelAccessoryPresentation,
    onAction: (() -> Unit)?
) {
    val isEnabled = when (presentation) {
        is ExpressionControlPanelAccessoryPresentation.Button -> presentation.isEnabled
        is ExpressionControlPanelAccessoryPresentation.FixedButton -> presentation.isEnabled
        is ExpressionControlPanelAccessoryPresentation.Label -> false
    }
    val isVisuallyEnabled = when (presentation) {
        is ExpressionControlPanelAccessoryPresentation.Button -> presentation.isEnabled
        is ExpressionControlPanelAccessoryPresentation.FixedButton -> presentation.isEnabled
        is ExpressionControlPanelAccessoryPresentation.Label -> true
    }
    // Only a FixedButton with a non-null width gets a fixed size; for example, width 72 becomes
    // Modifier.width(72.dp). Every other case sizes to its content.
    val sizedModifier = (presentation as? ExpressionControlPanelAccessoryPresentation.FixedButton)
        ?.width?.let { Modifier.width(it.dp) } ?: Modifier
    // Modifier order matters here. Clip comes before background so the fill is rounded. Alpha dims
    // the whole pill to 0.55 when it is visually disabled. Clickable comes before padding so the
    // 10dp side insets count as part of the touch area. RoundedCornerShape(50) means 50 percent,
    // which gives 12dp corners on the 24dp height and fully round ends.
    val modifier = sizedModifier
        .height(24.dp)
        .clip(RoundedCornerShape(50))
        .background(ExpressionColors.surfacePrimary)
        .border(1.dp, ExpressionColors.borderSubtle, RoundedCornerShape(50))
        .alpha(if (isVisuallyEnabled) 1f else 0.55f)
        .appPlainClickable(enabled = isEnabled && onAction != null) { onAction?.invoke() }
        .padding(horizontal = 10.dp)

    // Every branch reuses the modifier built above, so size, chrome, dimming and tap handling are
    // the same for all three variants.
    when (presentation) {
        is ExpressionControlPanelAccessoryPresentation.Button -> {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AccessoryText(text = presentation.leadingText)
                // The 10dp icon between the two texts is drawn only when the asset name is
                // recognised. Otherwise the two texts sit next to each other with the 4dp spacing.
                expressionControlPanelAccessoryIcon(presentation.iconAssetName)?.let { icon ->
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = ExpressionColors.iconSecondary
                    )
                }
                AccessoryText(text = presentation.trailingText)
            }
        }

        is ExpressionControlPanelAccessoryPresentation.FixedButton -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                AccessoryText(text = presentation.title)
            }
        }

        is ExpressionControlPanelAccessoryPresentation.Label -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                AccessoryText(text = presentation.title)
            }
        }
    }
}

/**
 * Shared text for every accessory variant: accessory typography, primary text color, centered
 * text.
 */
@Composable
private fun AccessoryText(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        style = ExpressionTypography.controlPanelAccessory.textStyle,
        color = ExpressionColors.textPrimary,
        textAlign = TextAlign.Center
    )
}

/**
 * Maps an icon asset name to a drawable resource id. Only the two names listed are recognised; any
 * other name returns null, and the accessory then draws no icon.
 */
fun expressionControlPanelAccessoryIcon(iconAssetName: String): Int? = when (iconAssetName) {
    "arrow-left-arrow-right" -> ExpressionArtwork.arrowLeftArrowRight
    "arrow-right" -> ExpressionArtwork.arrowRight
    else -> null
}

/**
 * Draws one 4dp-wide bar for each entry in heights, inside a 24dp square with 2dp gaps. Four bars
 * fill 4·4 + 3·2 = 22dp. Each value is used directly as a height in dp, so 12.0 draws a 12dp bar.
 */
@Composable
private fun ExpressionControlWaveform(heights: List<Double>) {
    Row(
        modifier = Modifier.size(24.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each bar animates to a new height over 160ms with a decelerating easing, so the bars
        // move smoothly instead of jumping when the heights change.
        heights.forEach { height ->
            val animatedHeight by animateDpAsState(
                targetValue = height.toFloat().dp,
                animationSpec = tween(
                    durationMillis = 160,
                    easing = LinearOutSlowInEasing
                ),
                label = "ExpressionControlWaveformBarHeight"
            )
            Canvas(
                modifier = Modifier
                    .size(width = 4.dp, height = animatedHeight)
            ) {
                // The corner radius is half the bar width, which is 2dp, so every bar has fully
                // rounded ends whatever its height.
                drawRoundRect(
                    color = ExpressionColors.brandPrimary,
                    size = Size(width = size.width, height = size.height),
                    cornerRadius = CornerRadius(x = size.width / 2f, y = size.width / 2f)
                )
            }
        }
    }
}
