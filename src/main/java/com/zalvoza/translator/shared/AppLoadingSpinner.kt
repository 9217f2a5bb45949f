/*
 * Draws an endlessly spinning circular arc as a loading indicator. An infinite transition animates
 * an angle from 0 to 360 degrees at constant speed, and the canvas uses that angle as the arc's
 * start angle on each frame. The arc's length is a fixed share of the circle, set by progress, so
 * only its position moves.
 */
package com.zalvoza.translator.shared

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

@Composable
fun AppLoadingSpinner(
    size: Dp,
    modifier: Modifier = Modifier,
    color: Color = AppColors.brandPrimary,
    strokeWidth: Dp = 2.dp,
    progress: Float = 0.75f,
    durationMillis: Int = 900,
) {
    val transition = rememberInfiniteTransition(label = "AppLoadingSpinner")
    // One full turn takes durationMillis. The duration is clamped to at least 1, so a zero or
    // negative value still gives a valid tween.
    val rotation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis.coerceAtLeast(1),
                easing = LinearEasing,
            ),
        ),
        label = "AppLoadingSpinnerRotation",
    )

    Canvas(modifier = modifier.size(size)) {
        val strokePx = strokeWidth.toPx()
        // Inset the arc by the stroke width so the stroke stays inside the canvas.
        val arcSize = max(0f, min(this.size.width, this.size.height) - strokePx)
        // These offsets centre the square arc inside a canvas that need not be square. For
        // example, a 40 by 24 px canvas with a 2 px stroke gives arcSize 22, left 9 and top 1.
        val arcLeft = (this.size.width - arcSize) / 2f
        val arcTop = (this.size.height - arcSize) / 2f

        // Progress is clamped to 0..1, so the default 0.75 sweeps 270 degrees, and out-of-range
        // values never go negative or past a full circle.
        drawArc(
            color = color,
            startAngle = rotation.value,
            sweepAngle = 360f * progress.coerceIn(0f, 1f),
            useCenter = false,
            topLeft = Offset(arcLeft, arcTop),
            size = Size(arcSize, arcSize),
            style = Stroke(
                width = strokePx,
                cap = StrokeCap.Round,
            ),
        )
    }
}
