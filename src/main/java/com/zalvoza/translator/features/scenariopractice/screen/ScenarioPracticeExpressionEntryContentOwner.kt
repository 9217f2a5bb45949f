/*
 * Re-exposes the shared state's unread-scenarios and active-generation flows unchanged, so
 * expression entry content can observe both without holding the whole shared state.
 */
package com.zalvoza.translator.features.scenariopractice.screen

import com.zalvoza.translator.features.scenariopractice.state.ScenarioPracticeSharedState
import kotlinx.coroutines.flow.StateFlow

class ScenarioPracticeExpressionEntryContentOwner(
  sharedState: ScenarioPracticeSharedState,
) {
  val hasUnreadScenarios: StateFlow<Boolean> = sharedState.hasUnreadScenarios
  val hasActiveGeneration: StateFlow<Boolean> = sharedState.hasActiveScenarioPracticeGeneration
}
