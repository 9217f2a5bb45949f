/*
 * Models the three accessory variants a control panel presentation carries; because the type is
 * sealed, an exhaustive `when` over it must handle Label, Button and FixedButton.
 */
package com.zalvoza.translator.features.expression.shell.components.panel

sealed class ExpressionControlPanelAccessoryPresentation {
    data class Label(
        val title: String,
    ) : ExpressionControlPanelAccessoryPresentation()

    data class Button(
        val leadingText: String,
        val iconAssetName: String,
        val trailingText: String,
        val isEnabled: Boolean,
    ) : ExpressionControlPanelAccessoryPresentation()

    /**
     * Only this variant carries an explicit width.
     */
    data class FixedButton(
        val title: String,
        val isEnabled: Boolean,
        val width: Double,
    ) : ExpressionControlPanelAccessoryPresentation()
}
