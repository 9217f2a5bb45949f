/*
 * Composable that draws the active mode content's own bottom panel by invoking its
 * bottomPanelContent.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.Composable

import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent

@Composable
internal fun BottomPanelSlot(activeModeContent: ExpressionModeContent) {
    activeModeContent.bottomPanelContent()
}
