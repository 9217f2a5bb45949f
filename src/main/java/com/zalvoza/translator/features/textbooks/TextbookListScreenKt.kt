/*
 * Draws one filter label as a tinted pill with a small remove icon beside it, centred inside a
 * taller clickable box. Clicking anywhere in the box calls the caller's onClick. The same box
 * carries the accessibility description and button role, so screen readers treat the chip as a
 * single control.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvoza.translator.R
import com.zalvoza.translator.shared.appPlainClickable

// Colour and shape constants for the textbook filter chips,
// and the FilterChip composable that draws one removable filter label.

private val TagText = Color(0xFFAB8600)

private val SelectedBackground = Color(0xFFFFF8DA)

/**
 * Corner size 50 is a percentage, so the ends stay fully round at any width the label produces.
 */
private val Pill = RoundedCornerShape(50)

@Composable
internal fun FilterChip(
  label: String,
  onClick: () -> Unit,
) {
  // The 44dp box is taller than the visible pill, which is about 26dp (18sp line height plus 8dp
  // vertical padding). This gives the chip a larger touch target than its drawn area.
  Box(
    modifier =
      Modifier
        .height(44.dp)
        .appPlainClickable(onClick = onClick)
        .semantics {
          // The description includes the label, so chips with different labels are announced
          // differently.
          contentDescription = "移除${label}筛选"
          role = Role.Button
        },
    contentAlignment = Alignment.Center,
  ) {
    // Background comes before padding in the chain, so the colour also fills the padded area.
    Row(
      modifier =
        Modifier
          .background(SelectedBackground, Pill)
          .padding(horizontal = 10.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      Text(
        text = label,
        color = TagText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 18.sp,
      )
      // The null description leaves the icon decorative, because the box's semantics already
      // describe the action.
      Image(
        painter = painterResource(R.drawable.textbook_remove),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
      )
    }
  }
}
