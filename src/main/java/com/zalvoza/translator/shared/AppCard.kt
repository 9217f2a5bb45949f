/*
 * Wraps Material 3's Card so every card gets the app's corner radius and primary surface colour.
 * Modifier, elevation and the column content pass straight through.
 */
package com.zalvoza.translator.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A white card with the shared corner radius.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    elevation: CardElevation = CardDefaults.cardElevation(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unless the caller gives one, elevation is Material's default card elevation.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(AppMetrics.cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = AppColors.surfacePrimary),
        elevation = elevation,
        content = content,
    )
}
