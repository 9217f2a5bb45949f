/*
 * Renders one track row in a lazy list. It casts the item at the given index to a track and
 * compares its id with the current track id to choose the title colour. A click reports the
 * track's id through the supplied callback.
 */
package com.zalvoza.translator.features.listen.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.zalvoza.translator.features.listen.ListenTrack
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

/** Draws one clickable track row; the current track's title is highlighted. */
internal class TrackItemContent(
    private val items: List<Any?>,
    private val currentTrackId: String?,
    private val onTrackClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException when the item at this index is not a ListenTrack, so
        // only indices of track items may be passed here.
        val track = items[index] as ListenTrack
        // A null currentTrackId never equals the non-null track id, so in that case no row is
        // highlighted.
        val selected = track.id == currentTrackId
        Box(
            modifier = Modifier.fillMaxWidth().height(ListenMetrics.trackRowHeight)
                .appPlainClickable { onTrackClick(track.id) },
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = track.title,
                style = ListenTypography.trackTitle.textStyle,
                color = if (selected) ListenColors.chipSelectedForeground else AppColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
