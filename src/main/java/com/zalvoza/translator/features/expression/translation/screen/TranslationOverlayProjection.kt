/*
 * Bundles the translation screen's overlay state into one immutable value: an optional selected
 * word, the language panel flag, its draft language configuration and the exit-confirmation flag.
 */
package com.zalvoza.translator.features.expression.translation.screen

import com.zalvoza.translator.features.expression.foundation.selection.ExpressionWordSelection
import com.zalvoza.translator.features.expression.translation.language.TranslationLanguageConfiguration

data class TranslationOverlayProjection(
    val selectedWordSelection: ExpressionWordSelection?,
    val isLanguageSelectionPanelPresented: Boolean,
    val draftLanguageConfiguration: TranslationLanguageConfiguration,
    val isLanguageExitConfirmationPresented: Boolean
)
