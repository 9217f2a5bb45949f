/*
 * Shows either the scenario list or one scenario's detail screen, driven by a remembered nullable
 * scenario id where null means the list. A list click sets the id; the detail back action, a
 * device disconnect or a dismiss request clears it.
 */
package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zalvoza.translator.features.scenariopractice.ScenarioPracticeFeature

@Composable
fun ScenarioPracticeRootView(
    feature: ScenarioPracticeFeature,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    var detailScenarioId by remember { mutableStateOf<String?>(null) }

    // Either event closes the detail screen and returns to the list.
    LaunchedEffect(feature) {
        // Both effects are keyed on feature, so a new feature instance cancels and restarts
        // collection; if a flow is null, no collection happens.
        feature.deviceDisconnectedEvents?.collect {
            detailScenarioId = null
        }
    }
    LaunchedEffect(feature) {
        feature.detailDismissRequestEvents?.collect {
            detailScenarioId = null
        }
    }

    // Copying to a local val lets Kotlin smart-cast it to a non-null String, which a delegated var
    // does not allow.
    val currentScenarioId = detailScenarioId
    if (currentScenarioId == null) {
        ScenarioPracticeListScreen(
            feature = feature,
            onScenarioClick = { scenarioId -> detailScenarioId = scenarioId },
            onBack = onBack,
            modifier = modifier
        )
    } else {
        ScenarioPracticeDetailScreen(
            feature = feature,
            scenarioID = currentScenarioId,
            onBack = { detailScenarioId = null },
            modifier = modifier
        )
    }
}
