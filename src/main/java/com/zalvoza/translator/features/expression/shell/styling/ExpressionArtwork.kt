/*
 * Re-exports seven shared AppArtwork entries under a feature-scoped object, so expression shell
 * screens refer to artwork through one name.
 */
package com.zalvoza.translator.features.expression.shell.styling

import com.zalvoza.translator.shared.AppArtwork

object ExpressionArtwork {
    val arrowLeftArrowRight = AppArtwork.arrowLeftArrowRight
    val arrowRight = AppArtwork.arrowRight
    val emptyStateBox = AppArtwork.emptyStateBox
    val logo = AppArtwork.logo
    val playFill = AppArtwork.playFill
    val stopFill = AppArtwork.stopFill
    val xmark = AppArtwork.xmark
}
