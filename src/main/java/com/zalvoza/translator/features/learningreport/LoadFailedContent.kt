/*
 * Shows the learning report's load-failure state with the error's message, and a retry action that
 * increments the shared reload counter.
 */
package com.zalvoza.translator.features.learningreport

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.listen.components.ListenLoadFailedState

@Composable
internal fun LoadFailedContent(
  current: LearningReportUiState,
  reloadKey: MutableIntState,
) {
  // Only composed while `current` is the error state.
  val message = (current as LearningReportUiState.Error).message
  // Retry raises reloadKey by one, for example from 3 to 4. writeYesterdaySeed raises the same
  // counter after a successful seed.
  ListenLoadFailedState(
    onRetry = { reloadKey.intValue = reloadKey.intValue + 1 },
    modifier = Modifier.padding(bottom = 32.dp),
    message = message,
  )
}
