/*
 * Draws an album's cover inside a clipped shape, showing the skeleton color as a placeholder
 * background until rememberListenCoverImage yields a bitmap for the album's cover URL.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale

import com.zalvoza.translator.features.listen.ListenAlbum
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics

@Composable
internal fun ListenCover(
    album: ListenAlbum,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(ListenMetrics.coverCornerRadius),
) {
    val coverImage = rememberListenCoverImage(album.coverUrl)

    // Clipping comes before the background so the skeleton fill follows the rounded shape;
    // reversed, it would paint square corners.
    Box(
        modifier = modifier
            .clip(shape)
            .background(ListenColors.skeleton),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no bitmap only the skeleton shows; Crop scales the image to cover the box and trims
        // overflow.
        coverImage?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
