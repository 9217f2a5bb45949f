/*
 * Renders one vocabulary row as a card and shares its play and favourite buttons with other views.
 * Everything shown is read from VocabularyPresentationRow: the record, isPlaying and
 * isDefinitionHidden. The card changes nothing itself; taps only call the callbacks, so a toggle
 * shows up once the caller supplies an updated row. Every button here is a VocabularyIconButton, a
 * 24 dp image that can be dimmed.
 */
package com.zalvoza.translator.features.vocabularybook

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppCard
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.appPlainCombinedClickable

/**
 * One word: word, phonetic and the joined definition (unless hidden), with play, favourite and
 * more-actions buttons. A tap opens the detail; a long press opens the actions.
 */
@Composable
internal fun VocabularyBookCard(
    row: VocabularyPresentationRow,
    onOpenDetail: () -> Unit,
    onTogglePlayback: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowActions: () -> Unit,
) {
    // Both a long press and the more button call onShowActions, so the actions open either way.
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .appPlainCombinedClickable(onLongClick = onShowActions, onClick = onOpenDetail),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, leaving the buttons at their
            // own size on the right.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = row.record.word,
                    style = AppTextStyles.bodyLargeSemibold.textStyle,
                    color = AppColors.textPrimary,
                )
                // A null, empty or blank phonetic shows no line; otherwise it is wrapped in
                // slashes, so həˈloʊ becomes /həˈloʊ/.
                row.record.phonetic?.takeIf { it.isNotBlank() }?.let { phonetic ->
                    Text(
                        text = "/$phonetic/",
                        style = AppTextStyles.caption.textStyle,
                        color = AppColors.iconSecondary,
                    )
                }
                // Skipped when hidden or empty; long definitions are cut to two lines ending in an
                // ellipsis.
                if (!row.isDefinitionHidden && row.listDefinitionText.isNotEmpty()) {
                    Text(
                        text = row.listDefinitionText,
                        style = AppTextStyles.body.textStyle,
                        color = AppColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            VocabularyPlaybackAndFavoriteButtons(row, onTogglePlayback, onToggleFavorite)
            VocabularyIconButton(
                iconResId = AppArtwork.twoEllipses,
                contentDescription = "更多",
                onClick = onShowActions,
            )
        }
    }
}

/** Play/stop and favourite for a word, as the card and the detail show them. */
@Composable
internal fun VocabularyPlaybackAndFavoriteButtons(
    row: VocabularyPresentationRow,
    onTogglePlayback: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Icon and label both follow isPlaying, so the same button starts and stops playback.
    VocabularyIconButton(
        iconResId = if (row.isPlaying) AppArtwork.stopFill else AppArtwork.speakerWaveFill,
        contentDescription = if (row.isPlaying) "停止" else "播放",
        onClick = onTogglePlayback,
    )
    // Icon and label follow the record's favourite flag, so one button both adds and removes the
    // favourite.
    VocabularyIconButton(
        iconResId = if (row.record.isFavorite) {
            AppArtwork.vocabularyFavoriteSelected
        } else {
            AppArtwork.vocabularyFavoriteNormal
        },
        contentDescription = if (row.record.isFavorite) "取消收藏" else "收藏",
        onClick = onToggleFavorite,
    )
}

@Composable
internal fun VocabularyIconButton(
    iconResId: Int,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // When disabled the icon is drawn at 30% opacity and enabled is also handed on to the
    // clickable.
    Image(
        painter = painterResource(iconResId),
        contentDescription = contentDescription,
        alpha = if (enabled) 1f else 0.3f,
        modifier = Modifier
            .size(24.dp)
            .appPlainClickable(enabled = enabled, onClick = onClick),
    )
}
