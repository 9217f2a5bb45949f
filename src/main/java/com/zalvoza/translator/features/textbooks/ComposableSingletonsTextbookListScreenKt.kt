/*
 * Holds the textbook list screen's lambdas. lambda1 calls TextbookListScreen with an empty lambda.
 * lambda2 fills the available space with a non-scrolling three-column placeholder grid whose tile
 * and row counts come from the enclosing BoxWithConstraints.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppSkeletonBlock

internal object ComposableSingletonsTextbookListScreenKt {

    internal val lambda1: @Composable () -> Unit = { TextbookListScreen({}) }

    /**
     * The 80 dp subtracted is 48 dp of horizontal padding plus two 16 dp column gaps. At 375 dp
     * wide each tile is 98.33 dp, so the cover is about 132.77 dp tall. The 1 dp floor keeps the
     * height positive on very narrow widths.
     */
    internal val lambda2: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Cover height follows the cover aspect ratio of a tile in a three-column grid.
        val tileHeight = ((maxWidth - 80.dp) / 3).coerceAtLeast(1.dp) * 1.350208f
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            userScrollEnabled = false,
        ) {
            // The 68 dp added per row is the 13 + 20 + 2 + 19 dp under each cover plus 14 dp of
            // row spacing. A 600 dp height divided by 200.77 gives ceil(2.99) = 3 rows. Three is
            // also the minimum.
            val rows = ceil(maxHeight.value / (tileHeight.value + 68f)).toInt().coerceAtLeast(3)
            // Multiplying by the column count makes every row of the grid full.
            items(rows * 3) {
                Column {
                    AppSkeletonBlock(tileHeight, cornerRadius = 16.dp, color = AppColors.surfaceSecondary)
                    Spacer(Modifier.height(13.dp)); AppSkeletonBlock(20.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
                    Spacer(Modifier.height(2.dp)); AppSkeletonBlock(19.dp, width = 52.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
                }
            }
        }
    }
}
