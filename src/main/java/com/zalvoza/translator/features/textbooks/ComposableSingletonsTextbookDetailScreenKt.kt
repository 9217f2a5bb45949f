/*
 * Builds the composable pieces of the textbook detail screen: a decorated header background, a
 * placeholder row and a placeholder unit list made from that row. The header and the list both
 * read the constraints of the enclosing BoxWithConstraints. The header scales its artwork by the
 * available width, and the list picks its row count from the available height. The private
 * Decoration helper does the header's image placement and scaling, and every decoration goes
 * through it.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppSkeletonBlock

internal object ComposableSingletonsTextbookDetailScreenKt {

    /**
     * The gradient box is drawn first, so the decorations that follow paint over it in call order.
     * At 390 dp wide the scale is 1.04 and the box is about 126.9 dp tall. The gradient stays
     * white down to 91% of that height and then blends into surfaceSecondary. The glows have
     * negative y centres, so part of them sits above the top edge.
     */
    internal val textbookDetailHeaderBackground: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Decorations are positioned against a 375 dp wide layout and scaled to the actual width.
        val scale = maxWidth.value / 375f
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((122 * scale).dp)
                .background(
                    Brush.verticalGradient(
                        0.91f to Color.White,
                        1f to AppColors.surfaceSecondary,
                    ),
                ),
        )
        Decoration(scale, R.drawable.textbook_detail_star_small, 45.947f, 30.285f, 350.29f, 57.227f, 5.37f)
        Decoration(scale, R.drawable.textbook_detail_star, 105.723f, 57.32f, 236.423f, 74.691f, 5.37f)
        Decoration(scale, R.drawable.textbook_detail_glow_left, 413f, 413f, 62.446f, -32.554f, -11.79f)
        Decoration(scale, R.drawable.textbook_detail_glow_right, 342f, 300f, 256.263f, -6.389f, -26.03f)
        Decoration(scale, R.drawable.textbook_detail_lettering, 231f, 102f, 259.685f, 51f)
    }

    /**
     * The Int item index is ignored, so every placeholder row looks identical.
     */
    internal val textbookDetailSkeletonRow: @Composable LazyItemScope.(Int) -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 999 dp corner radius is larger than half of any side here, so the block's ends are
            // fully rounded.
            AppSkeletonBlock(24.dp, width = 65.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
            // The weighted spacer takes all leftover width, which pushes the second block against
            // the right padding.
            Spacer(Modifier.weight(1f))
            AppSkeletonBlock(24.dp, width = 24.dp, cornerRadius = 999.dp, color = AppColors.surfaceSecondary)
        }
    }

    /**
     * The 68 dp step is one 56 dp row plus 12 dp of spacing. A 700 dp height gives ceil(10.29) =
     * 11 rows, and a 400 dp height gives 6, which is raised to the minimum of 8. Scrolling is
     * disabled so the placeholder cannot be dragged.
     */
    internal val textbookDetailUnitListSkeleton: @Composable BoxWithConstraintsScope.() -> Unit = {
        val skeletonCount = ceil(maxHeight.value / 68f).toInt().coerceAtLeast(8)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = false,
        ) { items(skeletonCount, itemContent = textbookDetailSkeletonRow) }
    }
}

// Places an image centred on (x, y) of the reference layout.
@Composable
private fun BoxWithConstraintsScope.Decoration(
    scale: Float,
    id: Int,
    width: Float,
    height: Float,
    x: Float,
    y: Float,
    rotation: Float = 0f,
) {
    // Subtracting half the size moves the top-left corner so that (x, y) becomes the centre. For
    // the small star, 350.29 − 45.947/2 = 327.3165 reference dp, which is then multiplied by the
    // scale. The unbounded wrapContentSize together with requiredSize keeps art such as the 413 dp
    // glow at full size instead of clamping it to the parent. Rotation is applied last and turns
    // the image about its own centre, so the centre stays put.
    Image(
        painter = painterResource(id),
        contentDescription = null,
        modifier = Modifier
            .offset(
                x = ((x - width / 2) * scale).dp,
                y = ((y - height / 2) * scale).dp,
            )
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize((width * scale).dp, (height * scale).dp)
            .rotate(rotation),
    )
}
