package com.zalvoza.translator.features.listen.styling

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.zalvoza.translator.R

/** Fonts bundled for the Listen slice. */
internal object ListenFonts {
    /** Bold display font family backed by a single bundled font file. */
    val douyinSansBold: FontFamily = FontFamily(Font(R.font.douyin_sans_bold))
}
