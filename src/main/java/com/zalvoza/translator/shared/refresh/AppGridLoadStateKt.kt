@file:JvmName("AppGridLoadStateKt")

package com.zalvoza.translator.shared.refresh

/**
 * Whether the viewport is close enough to the end to start loading the next page.
 */
internal fun appGridNearEnd(lastVisibleIndex: Int?, itemCount: Int, prefetchItems: Int): Boolean =
    itemCount > 0 && lastVisibleIndex != null && lastVisibleIndex >= itemCount - prefetchItems
