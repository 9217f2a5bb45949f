/*
 * Accessibility semantics for a unit's play control: each call labels it with the play prefix
 * followed by the unit title and marks it as a button.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

internal class PlayUnitSemantics(
    private val unit: TextbookUnit,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "播放${unit.title}"
        semantics.role = Role.Button
    }
}
