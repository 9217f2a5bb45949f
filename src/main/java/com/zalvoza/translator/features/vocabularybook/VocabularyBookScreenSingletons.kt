/*
 * Shared composable lambda that draws the vocabulary page background.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppPageBackground

/**
 * The caller's modifier is passed straight through to AppPageBackground, and the artwork comes
 * from the fixed vocabulary resource.
 */
internal val vocabularyBookPageBackground: @Composable BoxScope.(Modifier) -> Unit =
    { bgModifier ->
        AppPageBackground(
            modifier = bgModifier,
            backgroundRes = AppArtwork.vocabularyPageBackground
        )
    }
