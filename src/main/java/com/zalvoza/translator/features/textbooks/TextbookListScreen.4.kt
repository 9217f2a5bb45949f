package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppTextStyles

private data class CountText(
    val prefix: String,
    val keyword: String,
    val suffix: String
)

/**
 * Keeps the keyword apart from the fixed prefix and suffix so it can be styled on its own.
 */
private fun countText(count: Int, keyword: String): CountText {
    val prefix = "\u53d6\u5f97 "
    val suffix = " \u6761\u76f8\u5173\u8bfe\u672c"
    return CountText(prefix, keyword, suffix)
}

private val KeywordBg = Color(0xffCFE8FF)

private val KeywordText = Color(0xff1558c7)

private data class TagsText(
    val grade: String,
    val edition: String
)

private val TagText = Color(0xffab8600)

@Composable
private fun TextbookFilterBar(
    state: TextbookListState,
    onClick: () -> Unit,
    onGradeClick: () -> Unit,
    onEditionClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 6.dp, end = 24.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "\u5f53\u524d",
            color = AppColors.textPrimary,
            style = AppTextStyles.body.textStyle
        )
        // weight(1f) gives the chips whatever width the label and button leave. Horizontal
        // scrolling lets many chips overflow without pushing the button off-screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Compares against a freshly built TextbookFilter() with ==, so this relies on value
            // equality. The pill shows only when no field differs from the defaults.
            if (state.filter == TextbookFilter()) {
                Text(
                    text = "\u5168\u90e8",
                    modifier = Modifier
                        .background(AppColors.surfaceWarningSubtle, Pill)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = TagText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            // Falls back to the raw id when no name is found, so a chip still appears for an
            // unknown id. Each chip opens its own picker.
            state.filter.gradeId?.let { FilterChip(state.gradeName(it) ?: it, onGradeClick) }
            state.filter.editionId?.let { FilterChip(state.editionName(it) ?: it, onEditionClick) }
        }
        // The 44.dp box makes a larger touch target than the visible pill. The Button role lets
        // accessibility services announce the click.
        Box(
            modifier = Modifier
                .height(44.dp)
                .appPlainClickable(onClick = onClick)
                .semantics { role = Role.Button },
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .background(AppColors.brandPrimary, Pill)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Left without a description because the text beside it already labels the button.
                Image(
                    painter = painterResource(R.drawable.textbook_filter),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp)
                )
                Text(
                    text = "\u7b5b\u9009",
                    color = AppColors.textPrimary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * 50 is a percent of the height, which fully rounds both ends.
 */
private val Pill = RoundedCornerShape(50)
