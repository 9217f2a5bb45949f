package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.features.listen.components.rememberListenCoverImage
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

@Composable
private fun TextbookCard(textbook: Textbook, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appPlainClickable { onClick() }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // This label gives the merged card one spoken name built from the title, so the
                // cover stays silent.
                contentDescription = "查看${textbook.title}"
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        TextbookCover(
            book = textbook,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.74062663f)
                .clip(RoundedCornerShape(16.dp)),
        )
        // This adds to the 2dp spacedBy gaps on both sides, so the cover sits 8dp above the title.
        Spacer(Modifier.height(4.dp))
        Text(
            text = textbook.title,
            color = AppColors.textPrimaryElevated,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Grade and semester are joined with no separator. The background is set before the
        // padding so the pill also fills the padded area.
        Text(
            text = textbook.gradeName + textbook.semester,
            color = TagText,
            fontSize = 10.sp,
            lineHeight = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .background(AppColors.surfaceWarningSubtle, Pill)
                .padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun TextbookCover(book: Textbook, modifier: Modifier) {
    val bitmap = rememberListenCoverImage(book.coverUrl)
    // While the bitmap is null, a plain box with the same modifier keeps the cover's size and
    // clipping.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = modifier.background(AppColors.surfaceSecondary))
    }
}

/**
 * Corners at 50 percent of the shorter side give fully round ends.
 */
private val Pill = RoundedCornerShape(50)
private val TagText = Color(0xFFAB8600)
