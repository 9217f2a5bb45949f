/*
 * Shows a short message card centered over a screen's content, driven by the current toast that a
 * toast center exposes as collectable state. The host collects that state, keeps the last non-null
 * toast and fades and scales the card in and out as the current toast appears and clears. The card
 * places an optional spinner or tinted drawable beside centered text inside the app theme. Callers
 * wrap their screen in the host, while the toast center decides which toast is current and when it
 * clears.
 */
package com.zalvoza.translator.shared

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AppToastHost(
    toastCenter: AppToastCenter,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val currentToast by toastCenter.currentToast.collectAsState()
    // Holds the last non-null toast and is never reset to null, so after toast A clears, A stays
    // here until toast B replaces it.
    val shownToast = remember { mutableStateOf<AppToastModel?>(null) }
    // Runs on every recomposition, so each new non-null toast overwrites the remembered one before
    // the card is drawn.
    currentToast?.let { shownToast.value = it }

    Box(modifier = modifier) {
        // Content is drawn first so the toast card, as the later Box child, sits on top of it.
        content()

        // Visibility follows the live toast, not the remembered one, so clearing it starts the 200
        // ms fade and scale-out toward 0.96.
        AnimatedVisibility(
            visible = currentToast != null,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 24.dp),
            enter = fadeIn(animationSpec = tween(200)) + scaleIn(
                initialScale = 0.96f,
                animationSpec = tween(200)
            ),
            exit = fadeOut(animationSpec = tween(200)) + scaleOut(
                targetScale = 0.96f,
                animationSpec = tween(200)
            )
        ) {
            // currentToast may be null while the exit animation runs, so the last shown toast is
            // drawn until the animation ends.
            shownToast.value?.let { AppToastView(toast = it) }
        }
    }
}

@Composable
fun AppToastView(
    toast: AppToastModel,
    modifier: Modifier = Modifier
) {
    AppTheme {
        Row(
            modifier = modifier
                .clip(RoundedCornerShape(AppMetrics.toastCornerRadius))
                .background(AppColors.toastBackground)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Other accessory values draw nothing, leaving only the text.
            when (val accessory = toast.accessory) {
                AppToastAccessory.Loading -> AppLoadingSpinner(
                    size = 14.dp,
                    color = AppColors.toastForeground,
                    strokeWidth = 1.75.dp
                )
                is AppToastAccessory.Image -> AppToastAccessoryImage(accessory.imageName)
                else -> Unit
            }
            Text(
                text = toast.message,
                color = AppColors.toastForeground,
                style = AppTextStyles.bodyLarge.textStyle,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun AppToastAccessoryImage(name: String) {
    val context = LocalContext.current
    // Resolve the drawable by name; skip drawing when it does not exist.
    val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
    // getIdentifier returns 0 for an unknown name, so the row then shows only the text.
    if (resId == 0) return
    // The tint uses the toast foreground color so the 14 dp image matches the spinner and the
    // text.
    Image(
        painter = painterResource(id = resId),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        colorFilter = ColorFilter.tint(AppColors.toastForeground)
    )
}
