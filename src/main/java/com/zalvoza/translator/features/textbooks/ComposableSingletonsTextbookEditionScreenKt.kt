/*
 * Provides a lazy-list item lambda that emits only an empty 16 dp tall spacer, adding a fixed
 * vertical gap wherever it is placed.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTextbookEditionScreenKt {

    internal val lambda1: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
