/*
 * Draws the filter UI of the listen screen: a pill chip, a row showing the active filter with a
 * button that opens the sheet, and a bottom sheet for editing a draft selection one dimension at a
 * time. The row reads the committed `filter` and the sheet reads a separate `draft`. Apart from
 * the chip strip's scroll position, these composables keep no state of their own. Every change
 * leaves through callbacks (`onChipRemoved`, `onTagSelected`, `onConfirm`, `onDismiss`,
 * `onRetryDimensions`), so the caller decides how a tag click changes the draft and when the draft
 * becomes the shown filter.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.listen.ListenFilterChip
import com.zalvoza.translator.features.listen.ListenFilterDimension
import com.zalvoza.translator.features.listen.ListenFilterDimensionsState
import com.zalvoza.translator.features.listen.ListenFilterSelection
import com.zalvoza.translator.features.listen.ListenFilterTag
import com.zalvoza.translator.features.listen.SavedListenFilterEntry
import com.zalvoza.translator.features.listen.hasConfirmableDimensions
import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenFilterSheetMetrics
import com.zalvoza.translator.features.listen.styling.ListenMetrics
import com.zalvoza.translator.features.listen.styling.ListenTypography
import com.zalvoza.translator.shared.AppBottomSheet
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

/**
 * Pill chip whose colors come from `selected`, and the whole chip calls `onClick`. When `onRemove`
 * is non-null, a trailing close icon is added with its own click handler, so one chip can both
 * open something and remove itself.
 */
@Composable
fun ListenChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = ListenMetrics.chipHeight,
    onRemove: (() -> Unit)? = null,
) {
    // The 50 is a percent of the shorter side, so the ends stay fully round at any `height`.
    val shape = RoundedCornerShape(50)
    val background = if (selected) ListenColors.chipSelectedBackground else ListenColors.chipIdleBackground
    val foreground = if (selected) ListenColors.chipSelectedForeground else ListenColors.chipIdleForeground

    Row(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(background)
            .appPlainClickable(onClick = onClick)
            .padding(horizontal = ListenMetrics.chipHorizontalPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = foreground,
            style = ListenTypography.chip.textStyle,
            maxLines = 1,
        )
        // The icon is tinted with the same `foreground` as the label, so it matches both the
        // selected and the idle colors.
        if (onRemove != null) {
            Image(
                painter = painterResource(ListenArtwork.close),
                contentDescription = "移除筛选条件",
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(12.dp)
                    .appPlainClickable(onClick = onRemove),
                colorFilter = ColorFilter.tint(foreground),
            )
        }
    }
}

/**
 * Shows a label, a scrollable strip of the current filter's chips, and a filter button. Both the
 * chips and the button call `onOpenFilterSheet`, and a chip's close icon reports just that chip
 * through `onChipRemoved`.
 */
@Composable
fun ListenFilterRow(
    filter: ListenFilterSelection,
    dimensions: List<ListenFilterDimension>,
    filterDimensionsState: ListenFilterDimensionsState,
    savedEntries: List<SavedListenFilterEntry> = emptyList(),
    onChipRemoved: (ListenFilterChip) -> Unit,
    onOpenFilterSheet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = ListenMetrics.filterRowHorizontalPadding,
                end = ListenMetrics.filterRowHorizontalPadding,
                top = ListenMetrics.filterRowTopPadding,
            )
            .height(ListenMetrics.chipHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "当前",
            color = AppColors.textPrimary,
            style = ListenTypography.filterLabel.textStyle,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))

        // `weight(1f)` gives the strip the width left between the label and the action button, and
        // horizontal scrolling keeps extra chips reachable instead of squeezing them.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ListenMetrics.chipSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While the dimensions are still loading, only the chips that `savedChips` builds from
            // the saved entries are shown. In any other state, `chips` also gets the dimension
            // list.
            val chips = when (filterDimensionsState) {
                ListenFilterDimensionsState.Loading -> filter.savedChips(savedEntries)
                else -> filter.chips(dimensions, savedEntries)
            }
            if (chips.isNotEmpty()) {
                // Every active chip is drawn as selected. Tapping one opens the sheet, and its
                // close icon removes only that chip.
                chips.forEach { chip ->
                    ListenChip(
                        label = chip.label,
                        selected = true,
                        onClick = onOpenFilterSheet,
                        onRemove = { onChipRemoved(chip) },
                    )
                }
            } else if (filterDimensionsState != ListenFilterDimensionsState.Loading || filter.isDefault) {
                ListenChip(
                    label = "全部",
                    selected = true,
                    onClick = onOpenFilterSheet,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // The filter action button, in its own rounded background; its only job is opening the
        // sheet.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(ListenColors.filterActionBackground)
                .appPlainClickable(onClick = onOpenFilterSheet)
                .padding(
                    horizontal = ListenMetrics.filterActionHorizontalPadding,
                    vertical = ListenMetrics.filterActionVerticalPadding,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(ListenArtwork.filter),
                contentDescription = null,
                modifier = Modifier.size(ListenMetrics.filterActionIconSize),
                colorFilter = ColorFilter.tint(ListenColors.filterActionForeground),
            )
            Spacer(Modifier.width(ListenMetrics.filterActionIconGap))
            Text(
                text = "筛选",
                color = ListenColors.filterActionForeground,
                style = ListenTypography.filterAction.textStyle,
                maxLines = 1,
            )
        }
    }
}

/**
 * Bottom sheet holding a title, one section per loaded dimension, and a confirm button. Selection
 * state is read from `draft` through `isAllSelected` and `isSelected`. A click is reported as the
 * dimension plus the tag, with a null tag meaning the dimension's "all" option.
 */
@Composable
fun ListenFilterSheet(
    dimensionsState: ListenFilterDimensionsState,
    draft: ListenFilterSelection,
    onTagSelected: (ListenFilterDimension, ListenFilterTag?) -> Unit,
    onRetryDimensions: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(
        onDismiss = onDismiss,
        color = ListenColors.sheetSurface,
    ) {
        // The two padding calls add up: the first sets only the sides (vertical is 0), the second
        // adds the top and bottom insets.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = ListenFilterSheetMetrics.horizontalPadding,
                    vertical = 0.dp,
                )
                .padding(
                    top = ListenFilterSheetMetrics.topPadding,
                    bottom = ListenFilterSheetMetrics.bottomPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(ListenFilterSheetMetrics.sectionSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "筛选",
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.textPrimary,
                style = ListenTypography.sheetTitle.textStyle,
                textAlign = TextAlign.Center,
            )

            // The body shows the dimension sections only in the Loaded state. Loading shows a text
            // line, and LoadFailed shows a retry state wired to `onRetryDimensions`.
            when (dimensionsState) {
                is ListenFilterDimensionsState.Loaded -> {
                    dimensionsState.dimensions.forEach { dimension ->
                        FilterSection(
                            dimension = dimension,
                            allSelected = draft.isAllSelected(dimension),
                            isTagSelected = { tag -> draft.isSelected(dimension, tag) },
                            onTagClick = { tag -> onTagSelected(dimension, tag) },
                        )
                    }
                }
                ListenFilterDimensionsState.Loading -> {
                    Text(
                        text = "加载中…",
                        modifier = Modifier.fillMaxWidth(),
                        color = AppColors.textSecondary,
                        style = ListenTypography.filterLabel.textStyle,
                        textAlign = TextAlign.Center,
                    )
                }
                ListenFilterDimensionsState.LoadFailed -> {
                    ListenLoadFailedState(onRetry = onRetryDimensions)
                }
            }

            // Whether confirm works depends only on the dimensions state, not on the draft. When
            // it is disabled, the colors switch to the disabled pair and `enabled = false` is
            // passed, so the tap is not handled rather than merely looking grey.
            val confirmEnabled = dimensionsState.hasConfirmableDimensions
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ListenFilterSheetMetrics.confirmButtonHeight)
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (confirmEnabled) AppColors.brandPrimary else ListenColors.disabledSurface,
                    )
                    .appPlainClickable(
                        onClick = onConfirm,
                        enabled = confirmEnabled,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定",
                    color = if (confirmEnabled) AppColors.textOnBrand else ListenColors.disabledForeground,
                    style = AppTextStyles.bodyLargeSemibold.textStyle,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Lays out one dimension as its name followed by a grid of equal-width chips, three per row. The
 * first cell is always the "all" option.
 */
@Composable
private fun FilterSection(
    dimension: ListenFilterDimension,
    allSelected: Boolean,
    isTagSelected: (ListenFilterTag) -> Boolean,
    onTagClick: (ListenFilterTag?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenFilterSheetMetrics.itemSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = dimension.name,
            color = AppColors.textPrimary,
            style = ListenTypography.filterLabel.textStyle,
        )

        // A leading null entry stands for the "all" option of this dimension.
        val chipOptions: List<ListenFilterTag?> = listOf(null) + dimension.tags
        // Splitting into rows of three: for example, 4 tags become 5 options, giving a row of 3
        // and then a row of 2.
        chipOptions.chunked(3).forEach { rowTags ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenFilterSheetMetrics.chipSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowTags.forEach { tag ->
                    ListenChip(
                        label = tag?.name ?: "全部",
                        selected = if (tag == null) allSelected else isTagSelected(tag),
                        onClick = { onTagClick(tag) },
                        modifier = Modifier.weight(1f),
                        height = ListenFilterSheetMetrics.chipHeight,
                    )
                }
                // Filling a short last row with weighted spacers keeps each chip at a third of the
                // width. In the 5-option example, the second row gets 1 spacer, so its 2 chips
                // don't stretch to half the width each.
                repeat(3 - rowTags.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
