package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Both the back button and the title are pushed down by top. The title starts 10dp below the
 * button's top edge.
 */
@Composable
private fun TextbookBanner(height: Dp, top: Dp, onBack: () -> Unit) {
    // The clip cuts the image to the banner height. At 360dp width the image is about 212dp tall,
    // so a smaller height crops its bottom, and a larger one leaves empty space under it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(0.dp))
    ) {
        // Full width, height kept at the 750:442 ratio of the banner image.
        Image(
            painter = painterResource(R.drawable.textbook_banner),
            contentDescription = null,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(maxWidth, 442 * maxWidth / 750),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier.padding(start = 42.dp, top = top + 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "教材学习",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 48.sp
            )
            Text(
                text = "精选优质教材\n让英语学习更轻松",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp
            )
        }
        // Box children stack in order, so this button is drawn last. It sits over the image and
        // the title and gets taps there. The 44x56dp area is larger than the 24dp icon.
        Box(
            modifier = Modifier
                .padding(start = 4.dp, top = top)
                .size(44.dp, 56.dp)
                .appPlainClickable(onClick = onBack)
                .semantics {
                    // The label sits on the clickable Box, so a screen reader announces the button
                    // once.
                    contentDescription = "返回"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center
        ) {
            // The description is null because the parent Box already carries it.
            Image(painter = painterResource(R.drawable.textbook_back), contentDescription = null, modifier = Modifier.size(24.dp))
        }
    }
}
