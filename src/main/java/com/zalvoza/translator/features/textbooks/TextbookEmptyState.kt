/*
 * Shows an empty-state placeholder for the textbook feature: a fixed illustration, a centred
 * message and, only when the caller passes a click handler, a pill-shaped action. Whether the
 * action is shown depends only on onClick being non-null.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppTextStyles
import com.zalvoza.translator.shared.appPlainClickable

/**
 * The caller supplies the message text; passing no onClick yields a purely informational state
 * with no tappable element.
 */
@Composable
internal fun TextbookEmptyState(
    message: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription marks the illustration as decorative, so accessibility
        // services skip it and read only the message.
        Image(
            painter = painterResource(R.drawable.listen_empty_state),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
        )
        Text(
            text = message,
            color = AppColors.textPrimary,
            style = AppTextStyles.bodyLarge.textStyle,
            textAlign = TextAlign.Center,
        )
        if (onClick != null) {
            // The heightIn(min = 44.dp) makes the tap area at least 44dp tall while the pill keeps
            // its natural size at the top centre. The Button role lets accessibility services
            // announce the area as a button.
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .appPlainClickable(onClick = onClick)
                    .semantics { role = Role.Button },
                contentAlignment = Alignment.TopCenter,
            ) {
                // The background is applied before the padding so the fill also covers the padded
                // area. RoundedCornerShape(50) means 50 percent corners, which gives the pill
                // fully round ends.
                Text(
                    text = "重新加载",
                    modifier = Modifier
                        .background(AppColors.brandPrimary, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFF362121),
                    style = AppTextStyles.caption.textStyle,
                )
            }
        }
    }
}
