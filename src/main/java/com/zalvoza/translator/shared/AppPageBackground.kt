/*
 * Fills the available space with the secondary surface colour. On top of that colour it draws
 * either the caller's content or a full-width background image pinned to the top. Content takes
 * precedence, so when content is given the drawable is ignored even if it is set. The image keeps
 * its intrinsic aspect ratio when the painter reports a usable size, so its height follows the
 * screen width.
 */
package com.zalvoza.translator.shared

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun AppPageBackground(
    modifier: Modifier = Modifier,
    @DrawableRes backgroundRes: Int? = AppArtwork.pageBackground,
    content: (@Composable BoxScope.() -> Unit)? = null,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.surfaceSecondary),
        contentAlignment = Alignment.TopCenter,
    ) {
        // If both content and backgroundRes are null, nothing is drawn over the background colour.
        when {
            content != null -> content()
            backgroundRes != null -> {
                val painter = painterResource(backgroundRes)
                val intrinsicSize = painter.intrinsicSize
                // The ratio is null unless both intrinsic dimensions are finite and positive. For
                // example, a 1080 by 540 image gives 2.0, so at 400 dp wide it is shown 200 dp
                // tall.
                val aspectRatio = intrinsicSize.width
                    .takeIf { it.isFinite() && intrinsicSize.height.isFinite() && it > 0f && intrinsicSize.height > 0f }
                    ?.let { width -> width / intrinsicSize.height }

                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (aspectRatio != null) {
                                Modifier.aspectRatio(aspectRatio)
                            } else {
                                Modifier
                            },
                        )
                        .align(Alignment.TopCenter),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
    }
}
