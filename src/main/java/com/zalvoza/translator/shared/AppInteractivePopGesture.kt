package com.zalvoza.translator.shared

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * On Android the system back handler stands in for the edge swipe gesture
 * used for stack pop.
 */
@Composable
fun AppInteractivePopGestureEnabled(
    enabled: Boolean = true,
    onBack: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // With no onBack, no handler is registered and back goes to outer handlers.
    if (onBack != null) {
        BackHandler(enabled = enabled, onBack = onBack)
    }
    content()
}

/**
 * Does nothing on Android and returns the modifier as is.
 */
fun Modifier.appInteractivePopGestureEnabled(): Modifier = this
