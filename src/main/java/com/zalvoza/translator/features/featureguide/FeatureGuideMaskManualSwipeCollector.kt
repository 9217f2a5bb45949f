package com.zalvoza.translator.features.featureguide

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Reports the start of a user drag on the pager as a manual swipe.
internal class FeatureGuideMaskManualSwipeCollector(
    private val manualSwipe: State<() -> Unit>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        val interaction = value
        // Only a drag start fires, once per swipe; the lambda is read from State each time, so the
        // latest one runs.
        if (interaction is DragInteraction.Start) {
            manualSwipe.value.invoke()
        }
    }
}
