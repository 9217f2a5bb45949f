/*
 * Tells whether a practice request came from translation or from correction, with a lowercase
 * string form.
 */
package com.zalvoza.translator.features.expression.foundation.selection

enum class ExpressionScenarioPracticeSource(
    val rawValue: String,
) {
    Translation("translation"),
    Correction("correction"),
}
