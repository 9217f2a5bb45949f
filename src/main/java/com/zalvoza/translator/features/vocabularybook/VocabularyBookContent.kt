/*
 * Draws the vocabulary list area from a VocabularyBookPresentation and passes the four row
 * callbacks through unchanged; it holds no state of its own. With no rows it shows a centred
 * picture above the presentation's empty-state message. Otherwise a LazyColumn composes only the
 * visible cards, and each slot asks one shared item-content object, built from the whole row list,
 * to draw the row at its index.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles

/**
 * The visible rows as cards, or the filter's empty-state message when there are none.
 */
@Composable
internal fun VocabularyBookContent(
    presentation: VocabularyBookPresentation,
    onShowDetail: (VocabularyPresentationRow) -> Unit,
    onTogglePlayback: (VocabularyPresentationRow) -> Unit,
    onToggleFavorite: (VocabularyPresentationRow) -> Unit,
    onShowActions: (VocabularyPresentationRow) -> Unit,
) {
    val rows = presentation.rows
    // An empty list returns early, so no LazyColumn is created at all; the message text comes from
    // the presentation, so each filter can have its own wording.
    if (rows.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 120.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The picture is decorative (null description); the message below it carries the
            // meaning for accessibility.
            Image(
                painter = painterResource(AppArtwork.emptyStateBox),
                contentDescription = null,
                modifier = Modifier.size(120.dp),
            )
            Text(
                text = presentation.emptyStateMessage,
                style = AppTextStyles.body.textStyle,
                color = AppColors.iconSecondary,
            )
        }
        return
    }
    // Built once per recomposition from all rows and all callbacks; each list slot then calls it
    // with its own index.
    val itemContent = VocabularyBookContentItem(
        items = rows,
        onOpenDetail = onShowDetail,
        onTogglePlayback = onTogglePlayback,
        onToggleFavorite = onToggleFavorite,
        onShowActions = onShowActions,
    )
    // Cards are 12 dp apart, as in the empty state, and the 24 dp bottom padding keeps the last
    // card off the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One slot per row; the key lambda maps each row to its id, so Compose keeps a card's
        // state with its row when rows are reordered or deleted.
        items(
            count = rows.size,
            key = ItemKeyFunction({ (it as VocabularyPresentationRow).id }, rows),
            contentType = ItemContentTypeFunction(DefaultItemKey, rows),
        ) { index ->
            itemContent(this, index)
        }
    }
}
