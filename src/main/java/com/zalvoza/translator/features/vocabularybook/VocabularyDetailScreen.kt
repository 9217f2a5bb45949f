/*
 * Draws the single-word detail page without holding state: every value comes from
 * VocabularyDetailPresentation and every tap goes to a callback. The page is a column with three
 * parts. A header shows the position, a scrollable middle holds the word card and the definition
 * card, and a fixed bottom row holds navigation and delete. The definition card has three states,
 * decided in order: hidden prompt, no-definition message, or the list of lines. Tapping anywhere
 * on that card asks the caller to flip visibility, and the result shows up only through the next
 * presentation.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppCard
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

/**
 * One word at a time: position in the visible list, word, phonetic, play and favourite, the
 * definition lines behind a tap-to-show, and previous / delete / next at the bottom.
 */
@Composable
internal fun VocabularyDetailScreen(
    presentation: VocabularyDetailPresentation,
    onBack: () -> Unit,
    onToggleDefinitionVisibility: () -> Unit,
    onTogglePlayback: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // The row supplies the record's word and phonetic and is passed whole to the playback and
    // favourite buttons.
    val row = presentation.row
    Column(modifier = Modifier.fillMaxSize()) {
        // currentIndex is zero-based, so the header shows it plus one: with currentIndex 0 and
        // totalCount 12 the title reads "1/12".
        AppPageHeader(
            title = "${presentation.currentIndex + 1}/${presentation.totalCount}",
            onBack = onBack,
        )
        // The weight gives this area all the height between the header and the bottom row, so the
        // navigation row stays visible. Scroll comes before padding, so the padding scrolls with
        // the cards.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = row.record.word,
                        style = AppTextStyles.titleLarge.textStyle,
                        color = AppColors.textPrimary,
                    )
                    // The phonetic line appears only for a non-null, non-blank value, wrapped in
                    // slashes: "abc" becomes "/abc/", while "" or "  " shows nothing.
                    row.record.phonetic?.takeIf { it.isNotBlank() }?.let { phonetic ->
                        Text(
                            text = "/$phonetic/",
                            style = AppTextStyles.body.textStyle,
                            color = AppColors.iconSecondary,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The play and favourite buttons read their state from the row and only
                        // report taps through the two callbacks.
                        VocabularyPlaybackAndFavoriteButtons(row, onTogglePlayback, onToggleFavorite)
                    }
                }
            }
            // The whole card is clickable, so a tap on the shown lines hides them again, just as a
            // tap on the prompt reveals them.
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .appPlainClickable(onClick = onToggleDefinitionVisibility),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Hidden is checked before empty, so a word with no definition lines shows the
                    // no-definition message only after the user reveals it.
                    if (!presentation.isDefinitionVisible) {
                        Text(
                            text = "点击查看释义",
                            style = AppTextStyles.body.textStyle,
                            color = AppColors.iconSecondary,
                        )
                    } else if (presentation.definitionLines.isEmpty()) {
                        Text(
                            text = "暂无释义",
                            style = AppTextStyles.body.textStyle,
                            color = AppColors.iconSecondary,
                        )
                    } else {
                        // One Text per stored line, in list order.
                        presentation.definitionLines.forEach { line ->
                            Text(
                                text = line.text,
                                style = AppTextStyles.body.textStyle,
                                color = AppColors.textPrimary,
                            )
                        }
                    }
                }
            }
        }
        // This row sits outside the scrolling column, so it stays fixed at the bottom however long
        // the definitions are.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous and next are greyed and disabled through their flags; the two equal spacers
            // keep the delete icon centred between them.
            VocabularyNavigationText("上一个", presentation.canGoPrevious, onPrevious)
            Spacer(modifier = Modifier.weight(1f))
            // Delete has no enabled flag here; what happens on tap is left to onDelete.
            VocabularyIconButton(iconResId = AppArtwork.delete, contentDescription = "删除", onClick = onDelete)
            Spacer(modifier = Modifier.weight(1f))
            VocabularyNavigationText("下一个", presentation.canGoNext, onNext)
        }
    }
}

/**
 * A navigation label: when disabled it uses the secondary colour and also passes enabled = false
 * to appPlainClickable.
 */
@Composable
private fun VocabularyNavigationText(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = title,
        style = AppTextStyles.bodyMedium.textStyle,
        color = if (enabled) AppColors.textPrimary else AppColors.iconSecondary,
        modifier = Modifier.appPlainClickable(enabled = enabled, onClick = onClick),
    )
}
