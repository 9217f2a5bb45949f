/*
 * Lays out textbook units as wrapping white rounded pills, each holding a one-line unit name and a
 * medal icon. The class holds the unit list and is invoked as a composable with a
 * BoxWithConstraintsScope. Its maxWidth caps each name's width, so a long name ends in an ellipsis
 * instead of overflowing its row.
 */
package com.zalvoza.translator.features.learningreport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles

private class ReportTextbookUnitsLayout(
    private val units: List<ReportTextbookUnit>,
) {
    /**
     * Must run inside a BoxWithConstraints content block, because the name cap reads
     * scope.maxWidth. The 30.dp is the 12.dp of horizontal padding plus the 2.dp gap and the 16.dp
     * medal, so a 200.dp box allows names up to 170.dp.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // Room left for the pill's horizontal padding and the medal icon
        val maxUnitNameWidth = (scope.maxWidth - 30.dp).coerceAtLeast(0.dp)
        // Pills wrap to a new line when a row fills, with 6.dp gaps both across and between rows.
        // An empty list draws nothing.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            units.forEach { unit ->
                Row(
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(99.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Turning softWrap off and setting maxLines to 1 keeps the name on a single
                    // line, cut with an ellipsis at the width cap.
                    Text(
                        text = unit.unitName,
                        style = AppTextStyles.caption.textStyle,
                        color = AppColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier.widthIn(max = maxUnitNameWidth),
                    )
                    // requiredSize fixes the medal at 16.dp whatever constraints the row passes
                    // down, which matches the width reserved in the cap.
                    Artwork(
                        R.drawable.learning_report_unit_medal,
                        modifier = Modifier
                            .padding(start = 2.dp)
                            .requiredSize(16.dp),
                    )
                }
            }
        }
    }
}
