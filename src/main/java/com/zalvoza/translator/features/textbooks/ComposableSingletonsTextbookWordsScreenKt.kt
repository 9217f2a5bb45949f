/*
 * Draws one rotated glow image anchored to the right edge of the enclosing BoxWithConstraints,
 * letting it overflow the parent.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.R

internal object ComposableSingletonsTextbookWordsScreenKt {

    /**
     * The left edge sits 472.055 dp left of the right edge. At 375 dp wide that is −97.055 dp. The
     * 413 dp image's centre lands 265.555 dp from the right edge and 50.555 dp above the top. It
     * uses the same size and angle as the detail header's left glow.
     */
    internal val lambda1: @Composable BoxWithConstraintsScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.textbook_words_glow),
            contentDescription = null,
            modifier = Modifier
                .offset(x = maxWidth - 472.055f.dp, y = (-257.055f).dp)
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(413.dp)
                .rotate(-11.79f),
        )
    }
}
