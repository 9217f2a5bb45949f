/*
 * Marks a history text as the source or the result side; rawValue is used inside selection IDs.
 */
package com.zalvoza.translator.features.expression.foundation.selection

enum class ExpressionHistoryTextRole(
    val rawValue: String,
) {
    Source("source"),
    Result("result");
}
