/*
 * Ties a selected word token to a history segment and a text role.
 */
package com.zalvoza.translator.features.expression.foundation.selection

import com.zalvoza.translator.shared.text.WordTokenSelection

data class ExpressionWordSelection(
    val segmentID: String,
    val textRole: ExpressionHistoryTextRole,
    val token: WordTokenSelection,
) {
    /**
     * Joins the three parts with colons; for example segment s1, role Result and token t3 give
     * s1:result:t3.
     */
    val id: String
        get() = "$segmentID:${textRole.rawValue}:${token.tokenID}"
}
