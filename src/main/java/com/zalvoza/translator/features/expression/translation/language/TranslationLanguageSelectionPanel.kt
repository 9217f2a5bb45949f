/*
 * Renders a settings panel where the user picks either a bilingual language pair or a
 * single-direction target language from catalog lists, then saves. The panel holds no state: it
 * reads the draft configuration it is given and reports every tap through callbacks. The caller
 * must pass back an updated draft before the highlighted chip moves. The draft is checked with
 * safe casts against its Bilingual and SingleDirection cases, so only the section matching the
 * current case shows a selection. Both grids lay entries out three per row, and close and save
 * only invoke their callbacks.
 */
package com.zalvoza.translator.features.expression.translation.language

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Stacks the header, the bilingual section, the single-direction section and the save button top
 * to bottom. The bottom paddings on each child, not an arrangement, set the gaps between them.
 */
@Composable
fun TranslationLanguageSelectionPanel(
    draftConfiguration: TranslationLanguageConfiguration,
    onClose: () -> Unit,
    onSelectBilingualPair: (TranslationBilingualPair) -> Unit,
    onUpdateSingleDirectionTarget: (TranslationSupportedLanguage) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tapping the close icon only calls onClose, so dismissing the panel and discarding the
        // draft are left to the caller.
        LanguagePanelHeader(
            onClose = onClose,
            modifier = Modifier.padding(bottom = 14.dp)
        )
        LanguageModeSection(
            title = "双语互译",
            subtitle = null,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // The safe cast gives null when the draft is single-direction, and a null pair matches
            // no chip, so this grid then shows nothing selected.
            BilingualPairGrid(
                pair = (draftConfiguration as? TranslationLanguageConfiguration.Bilingual)?.pair,
                onSelect = onSelectBilingualPair
            )
        }
        LanguageModeSection(
            title = "单向翻译",
            subtitle = "自动识别输入语言，翻译为指定语言",
            modifier = Modifier.padding(bottom = 16.dp)
        ) {
            // The helper below gives null for a bilingual draft, so at most one of the two grids
            // has a highlighted chip at any time.
            SingleDirectionLanguageGrid(
                language = selectedSingleDirectionTarget(draftConfiguration),
                onSelect = onUpdateSingleDirectionTarget
            )
        }
        // onSave takes no argument, so the caller must save the draft it already holds, the same
        // one it passed in as draftConfiguration.
        SaveButton(onClick = onSave)
    }
}

/**
 * Title row with a close control at its trailing edge.
 */
@Composable
private fun LanguagePanelHeader(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the title take all the space the icon leaves, which pushes the close
        // icon to the far end of the row.
        Text(
            text = "识别翻译语言设置",
            modifier = Modifier.weight(1f),
            color = ExpressionColors.textPrimaryElevated,
            style = ExpressionTypography.languagePanelTitle.textStyle
        )
        // The clickable 24dp box is the same size as the icon, so the tap area is exactly the
        // visible glyph.
        Box(
            modifier = Modifier
                .size(24.dp)
                .appPlainClickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(ExpressionArtwork.xmark),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(ExpressionColors.textPrimaryElevated)
            )
        }
    }
}

/**
 * Rounded card with a title, an optional subtitle and then the caller's content, with 12dp of
 * inner padding around all of it.
 */
@Composable
private fun LanguageModeSection(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ExpressionColors.surfacePrimary, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = ExpressionColors.textPrimary,
                    style = ExpressionTypography.languagePanelSectionTitle.textStyle
                )
                // A null subtitle leaves the line out entirely, so the bilingual section shows
                // only its title.
                subtitle?.let {
                    Text(
                        text = it,
                        color = ExpressionColors.textSecondary,
                        style = ExpressionTypography.languagePanelSectionSubtitle.textStyle
                    )
                }
            }
        }
        // The outer Column's spacedBy(16.dp) puts the content 16dp below the title block.
        content()
    }
}

/**
 * Lays out every catalog bilingual pair as chips in rows of three and marks the one equal to pair
 * as selected.
 */
@Composable
private fun BilingualPairGrid(
    pair: TranslationBilingualPair?,
    onSelect: (TranslationBilingualPair) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(3) splits the catalog into rows. For example, seven pairs give rows of 3, 3 and
        // 1.
        TranslationLanguageCatalog.supportedBilingualPairs
            .chunked(3)
            .forEach { rowPairs ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection uses equality with the draft's pair. Each chip's click passes its
                    // own pair, and the grid never changes state itself.
                    rowPairs.forEach { item ->
                        BilingualPairChip(
                            pair = item,
                            selected = item == pair,
                            onClick = { onSelect(item) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Empty cells keep a short last row aligned to the three-column grid.
                    repeat(3 - rowPairs.size) {
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }
    }
}

/**
 * Chip showing "first ⇄ second" by display name. When selected it switches background, text color,
 * text style and arrow tint together.
 */
@Composable
private fun BilingualPairChip(
    pair: TranslationBilingualPair,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    // One color is shared by both labels and the arrow tint so the whole chip changes appearance
    // as a unit.
    val contentColor = if (selected) ExpressionColors.brandPrimaryEmphasis else ExpressionColors.textPrimary

    // The caller's weight modifier comes first, so the chip's width is its share of the row and
    // its height is fixed at 36dp.
    Row(
        modifier = modifier
            .background(
                color = if (selected) ExpressionColors.surfaceTag else ExpressionColors.surfaceSecondary,
                shape = shape
            )
            .appPlainClickable(onClick = onClick)
            .height(36.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = pair.first.displayName,
            color = contentColor,
            style = if (selected) {
                ExpressionTypography.languagePanelSelectedChip.textStyle
            } else {
                ExpressionTypography.languagePanelChip.textStyle
            }
        )
        Image(
            painter = painterResource(ExpressionArtwork.arrowLeftArrowRight),
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(contentColor)
        )
        Text(
            text = pair.second.displayName,
            color = contentColor,
            style = if (selected) {
                ExpressionTypography.languagePanelSelectedChip.textStyle
            } else {
                ExpressionTypography.languagePanelChip.textStyle
            }
        )
    }
}

/**
 * Same three-column layout as the bilingual grid, filled with the single-direction catalog and
 * compared against the draft's target.
 */
@Composable
private fun SingleDirectionLanguageGrid(
    language: TranslationSupportedLanguage?,
    onSelect: (TranslationSupportedLanguage) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TranslationLanguageCatalog.supportedSingleDirectionLanguages
            .chunked(3)
            .forEach { rowLanguages ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowLanguages.forEach { item ->
                        SingleDirectionLanguageChip(
                            language = item,
                            selected = item == language,
                            onClick = { onSelect(item) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // A short last row is filled with empty weighted cells. Four languages give
                    // rows of 3 and 1, so the second row gets two spacers and its one chip keeps a
                    // third of the width. Full rows get repeat(0) and no spacers.
                    repeat(3 - rowLanguages.size) {
                        Box(modifier = Modifier.weight(1f))
                    }
                }
            }
    }
}

/**
 * Single-language chip with the same colors, shape and height as the bilingual chip, but with one
 * centered label.
 */
@Composable
private fun SingleDirectionLanguageChip(
    language: TranslationSupportedLanguage,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    val contentColor = if (selected) ExpressionColors.brandPrimaryEmphasis else ExpressionColors.textPrimary

    Box(
        modifier = modifier
            .background(
                color = if (selected) ExpressionColors.surfaceTag else ExpressionColors.surfaceSecondary,
                shape = shape
            )
            .appPlainClickable(onClick = onClick)
            .height(36.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // Center alignment keeps a label that wraps to two lines centered inside the chip.
        Text(
            text = language.displayName,
            color = contentColor,
            textAlign = TextAlign.Center,
            style = if (selected) {
                ExpressionTypography.languagePanelSelectedChip.textStyle
            } else {
                ExpressionTypography.languagePanelChip.textStyle
            }
        )
    }
}

/**
 * Full-width 48dp button that only forwards the tap to onClick.
 */
@Composable
private fun SaveButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ExpressionColors.brandPrimary, RoundedCornerShape(16.dp))
            .appPlainClickable(onClick = onClick)
            .height(48.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        Text(
            text = "保存",
            color = ExpressionColors.textPrimary,
            style = ExpressionTypography.languagePanelSaveButton.textStyle
        )
    }
}

/**
 * Returns the target only when the draft is SingleDirection. Any other configuration gives null,
 * which leaves the single-direction grid with nothing selected.
 */
private fun selectedSingleDirectionTarget(configuration: TranslationLanguageConfiguration): TranslationSupportedLanguage? =
    (configuration as? TranslationLanguageConfiguration.SingleDirection)?.target
