/*
 * Immutable value pairing an id and a display word with that entry's generation status phase.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeGenerationStatusPhase

data class ScenarioPracticeGenerationStatusPresentation(
    val id: String,
    val displayWord: String,
    val phase: ScenarioPracticeGenerationStatusPhase
)
