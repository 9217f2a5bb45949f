package com.zalvoza.translator.features.learningreport

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/** A decorative drawable of the report page (no content description). */
@Composable
internal fun Artwork(@DrawableRes resId: Int, modifier: Modifier = Modifier) {
    Image(painter = painterResource(resId), contentDescription = null, modifier = modifier)
}
