package com.zalvoza.translator.features.listen.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.zalvoza.translator.features.listen.styling.ListenArtwork
import com.zalvoza.translator.features.listen.styling.ListenColors
import com.zalvoza.translator.features.listen.styling.ListenMetrics

/** Home backdrop: the banner artwork across the top, behind the status bar and the sheet's top corners. */
@Composable
fun ListenScreenBackground(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(ListenColors.sheetSurface)) {
        Image(
            painter = painterResource(ListenArtwork.bannerBackground),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(ListenMetrics.homeBannerHeight),
            contentScale = ContentScale.Crop,
        )
    }
}
