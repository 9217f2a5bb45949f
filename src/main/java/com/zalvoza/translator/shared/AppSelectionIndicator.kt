/*
 * Draws a circular selection marker from caller-supplied colors and sizes: a filled circle holding
 * a tinted checkmark when selected, or an outlined circle in the unselected color otherwise.
 */
package com.zalvoza.translator.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

@Composable
fun AppSelectionIndicator(
    selected: Boolean,
    size: Dp,
    selectedColor: Color,
    checkColor: Color,
    unselectedColor: Color,
    borderColor: Color,
    borderWidth: Dp,
    checkSize: Dp,
    modifier: Modifier = Modifier
) {
    // Clipping before the background keeps the fill round; the border is added only when
    // unselected, so a selected dot has no outline.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (selected) selectedColor else unselectedColor)
            .then(
                if (selected) Modifier
                else Modifier.border(borderWidth, borderColor, CircleShape)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            // Tinting at draw time lets one checkmark asset serve any checkColor; a null
            // description keeps it silent to accessibility services.
            Image(
                painter = painterResource(AppArtwork.checkmark),
                contentDescription = null,
                modifier = Modifier.size(checkSize),
                colorFilter = ColorFilter.tint(checkColor)
            )
        }
    }
}
