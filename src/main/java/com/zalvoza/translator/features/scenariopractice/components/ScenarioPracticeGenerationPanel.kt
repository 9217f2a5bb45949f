/*
 * Renders a stateless bottom panel with the selected word centred above two full-width pill
 * buttons. The first button is labelled to generate a scenario practice and calls onGenerate. The
 * second is labelled to add to the vocabulary book and calls onAddVocabulary. The caller supplies
 * the word text and both callbacks, and a tap only invokes the matching lambda. A private button
 * composable gives both buttons the same pill shape, colours, clipping and click handling.
 */
package com.zalvoza.translator.features.scenariopractice.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

@Composable
fun ScenarioPracticeGenerationPanel(
    selectedWordText: String,
    onGenerate: () -> Unit,
    onAddVocabulary: () -> Unit,
) {
    // Background comes before the padding, so the surface colour spans the full width while the
    // content is inset 16dp. The bottom padding is larger than the top one, 28dp against 16dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surfacePrimary)
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Full width with centre alignment keeps wrapped lines centred, and the 24dp bottom
        // padding separates the word from the first button.
        Text(
            text = selectedWordText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            color = AppColors.textPrimaryElevated,
            textAlign = TextAlign.Center,
            style = ScenarioPracticeTypography.generationSelectedWord.textStyle,
        )
        GenerationPanelButton(
            text = "生成情景练习",
            textColor = AppColors.textPrimary,
            backgroundColor = AppColors.brandPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            onClick = onGenerate,
        )
        // Top padding comes before height, so the 16dp gap sits outside the button. The pill stays
        // 48dp tall like the first one, and the slot takes 64dp in total.
        GenerationPanelButton(
            text = "加入生词本",
            textColor = AppColors.textPrimary,
            backgroundColor = AppColors.brandPrimary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .height(48.dp),
            onClick = onAddVocabulary,
        )
    }
}

@Composable
private fun GenerationPanelButton(
    text: String,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A 50% corner radius turns a 48dp-high box into a full pill.
    val shape = RoundedCornerShape(50)
    // Clip is applied before appPlainClickable, so anything that modifier draws stays inside the
    // pill shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(color = backgroundColor, shape = shape)
            .appPlainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            textAlign = TextAlign.Center,
            style = AppTextStyles.bodyLargeMedium.textStyle,
        )
    }
}
