package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.appPlainClickable

private val TagText = Color(0xFFAB8600)
private val SelectedBackground = Color(0xFFFFF8DA)
private val OptionBackground = Color(0xFFFAFAFA)
/**
 * Fifty percent corners give fully rounded ends at any height.
 */
private val Pill = RoundedCornerShape(50)

// An empty option id clears the grade filter.
private fun TextbookListState.onGradeSelected(option: TextbookOption) {
    selectGrade(option.id.ifEmpty { null })
}

@Composable
private fun OptionButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Keyed on selected so the semantics lambda is rebuilt only when selection changes; without
    // the key it would keep reporting the first value it captured.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
        {
            // The this. prefix is needed because the selected parameter shadows the semantics
            // property of the same name.
            this.selected = selected
            // Reported as a radio button so accessibility services announce it as one choice among
            // a group.
            role = Role.RadioButton
        }
    }
    // Clip comes before background so the fill follows the pill, and padding comes last so the
    // whole padded pill is clickable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(Pill)
            .background(if (selected) SelectedBackground else OptionBackground)
            .appPlainClickable(onClick = onClick)
            .semantics(properties = semanticsBlock)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) TagText else AppColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 18.sp
        )
    }
}

@Composable
private fun PanelButton(
    text: String,
    background: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    textColor: Color = AppColors.textPrimary,
) {
    // No key because the role never changes.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit = remember {
        {
            role = Role.Button
        }
    }
    Box(
        modifier = modifier
            .clip(Pill)
            .background(background)
            .appPlainClickable(onClick = onClick)
            .semantics(properties = semanticsBlock)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp
        )
    }
}
