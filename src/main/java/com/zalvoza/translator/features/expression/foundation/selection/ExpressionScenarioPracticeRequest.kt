/*
 * Holds a selected word, its source text, an optional reference text and where the request came
 * from.
 */
package com.zalvoza.translator.features.expression.foundation.selection

data class ExpressionScenarioPracticeRequest(
    val selectedWord: String,
    val sourceText: String,
    val referenceText: String?,
    val source: ExpressionScenarioPracticeSource,
)
