/*
 * Lays out a full-screen container with an optional background layer edge to edge and the caller's
 * content stacked on top, kept below the status bar.
 */
package com.zalvoza.translator.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun AppScreen(
    modifier: Modifier = Modifier,
    background: @Composable BoxScope.(Modifier) -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    Box(modifier = modifier.fillMaxSize()) {
        // Drawn first so it sits beneath the content, and it is not inset for the status bar.
        background(Modifier.matchParentSize())
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            content = content
        )
    }
}
