package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

private val OptionBackground = Color(0xFFFAFAFA)
/**
 * 50 percent corners round the short sides fully.
 */
private val Pill = RoundedCornerShape(50)

@Composable
private fun TextbookFilterPanel(
    state: TextbookListState,
    onEditionClick: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(24.dp), contentAlignment = Alignment.Center) {
            Text("筛选", fontSize = 16.sp, color = AppColors.textPrimary, fontWeight = FontWeight.Medium)
        }
        // When options are not loaded yet, only the leading option is shown.
        val grades = state.options?.grades.orEmpty()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("年级", fontSize = 14.sp, lineHeight = 21.sp, color = AppColors.textPrimary)
            // The leading option has an empty id. Its selected flag is ignored: every option is
            // highlighted by comparing its id with the draft, not by its own flag.
            val gradeOptions = listOf(TextbookOption(id = "", name = "全部", selected = false)) + grades
            // Three options per row. For example, 7 options make rows of 3, 3 and 1, and the last
            // row gets two spacers.
            gradeOptions.chunked(3).forEach { rowOptions ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    rowOptions.forEach { option ->
                        // The "all" option has an empty id and is selected when no grade is set.
                        val value = option.id.ifEmpty { null }
                        // Grade taps change only the draft. Nothing is applied until the caller
                        // handles confirm.
                        OptionButton(option.name, state.draft.gradeId == value, Modifier.weight(1f)) {
                            state.selectGrade(option)
                        }
                    }
                    // Fill the last row so every option keeps the same width.
                    repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().clip(Pill).background(OptionBackground)
                .appPlainClickable(onClick = onEditionClick)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("教材版本", fontSize = 14.sp, lineHeight = 21.sp, color = AppColors.textPrimary)
            Spacer(Modifier.weight(1f))
            // A null name, from no edition or an unknown id, shows the placeholder.
            val editionName = state.editionName(state.draft.editionId) ?: "未选择"
            Text(
                text = editionName,
                modifier = Modifier.widthIn(max = 180.dp),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                color = AppColors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // With a null description, accessibility services skip this decorative icon.
            Image(painterResource(R.drawable.textbook_chevron), null, Modifier.size(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PanelButton(
                text = "重置",
                color = AppColors.surfaceSecondary,
                textColor = AppColors.textPrimary.copy(alpha = 0.80f),
                modifier = Modifier.weight(1f),
                onClick = state::resetDraft,
            )
            PanelButton(
                text = "确认",
                color = AppColors.brandPrimary,
                modifier = Modifier.weight(1f),
                onClick = onConfirm,
            )
        }
    }
}
