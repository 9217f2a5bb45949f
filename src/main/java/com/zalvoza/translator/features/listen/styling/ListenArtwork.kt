/*
 * Gives each piece of Listen artwork a role-based name backed by an Android drawable resource ID,
 * so callers reference artwork by purpose. The values are constant resource Ints and hold no
 * state.
 */
package com.zalvoza.translator.features.listen.styling

import com.zalvoza.translator.R

/** Slice-shared decorative artwork, icons, and illustrations. */
internal object ListenArtwork {
    val bannerBackground: Int = R.drawable.bg_listen
    val listen: Int = R.drawable.ic_listen

    // Chrome and player glyphs.
    val back: Int = R.drawable.ic_chevron_left
    val play: Int = R.drawable.ic_play_fill
    /**
     * playerPlay and playerPause form a toggle pair, separate from the plain play glyph above, so
     * the two can be styled differently.
     */
    val playerPlay: Int = R.drawable.ic_listen_player_play
    val playerPause: Int = R.drawable.ic_listen_player_pause
    val previous: Int = R.drawable.ic_listen_previous
    val next: Int = R.drawable.ic_listen_next
    val shuffle: Int = R.drawable.ic_listen_shuffle
    val order: Int = R.drawable.ic_listen_order
    /**
     * repeat and repeatOne are distinct drawables, so each repeat state gets its own glyph.
     */
    val repeat: Int = R.drawable.ic_listen_repeat
    val repeatOne: Int = R.drawable.ic_listen_repeat_one

    // Filter sheet.
    val filter: Int = R.drawable.ic_listen_filter
    val close: Int = R.drawable.ic_xmark
    val checkmark: Int = R.drawable.ic_checkmark

    // Empty states.
    val emptyStateIllustration: Int = R.drawable.listen_empty_state
}
