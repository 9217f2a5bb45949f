/*
 * Exposes a cover image as Compose state that starts from the cached bitmap and, on a miss, loads
 * it once per URL through the shared cache. A blank or null URL yields null.
 */
@file:JvmName("ListenCoverImageLoaderKt")

package com.zalvoza.translator.features.listen.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

@Composable
internal fun rememberListenCoverImage(url: String?): ImageBitmap? {
    if (url.isNullOrBlank()) return null
    val imageState = remember(url) {
        mutableStateOf(ListenCoverImageCache.get(url))
    }
    LaunchedEffect(url) {
        // On a cache hit at remember time, no network load starts.
        if (imageState.value != null) return@LaunchedEffect
        val bitmap = ListenCoverImageCache.loadOrReuse(url) {
            ListenCoverImageLoader.load(url)
        }
        // A failed load leaves the state null, and no retry happens until the URL changes.
        if (bitmap != null) {
            imageState.value = bitmap.asImageBitmap()
        }
    }
    return imageState.value
}
