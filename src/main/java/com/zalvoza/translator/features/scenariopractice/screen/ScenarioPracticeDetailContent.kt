/*
 * Lays out the scenario practice detail screen as a vertical column with a page header, a weighted
 * exercise area and a bottom action bar. Every displayed value comes from one presentation
 * snapshot read from the state. Every tap goes back to the view model through method references,
 * so data flows from the presentation into the components and events flow back to the view model.
 */
package com.zalvoza.translator.features.scenariopractice.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.scenariopractice.components.detail.ScenarioPracticeBottomActionBar
import com.zalvoza.translator.features.scenariopractice.components.detail.ScenarioPracticeDetailMainCard
import com.zalvoza.translator.features.scenariopractice.components.detail.ScenarioPracticeDetailSkeletonCard
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailPresentation
import com.zalvoza.translator.features.scenariopractice.viewmodels.ScenarioPracticeDetailViewModel
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appFixedBottomPadding

@Composable
internal fun BoxScope.ScenarioPracticeDetailContent(
    onBack: () -> Unit,
    viewModel: ScenarioPracticeDetailViewModel,
    presentationState: State<ScenarioPracticeDetailPresentation>
) {
    // Reading the value here subscribes this composable to the state, so each new presentation
    // recomposes the whole content.
    val presentation = presentationState.value
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The exercise box and the action bar share this value so both keep the same side inset.
        val horizontalPadding = 16.dp
        AppPageHeader(title = presentation.scenarioTitle, onBack = onBack)

        // weight(1f) gives the box whatever height is left after the header and the action bar,
        // which keeps the bar at the bottom of the column.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = horizontalPadding)
                .padding(top = 12.dp)
        , contentAlignment = Alignment.TopStart) {
            // The value is copied into a local so the null check below can smart-cast it for the
            // main card's property reads.
            val currentExercise = presentation.currentExercise
            // The skeleton stays visible until an exercise is loaded
            if (presentation.isShowingExerciseSkeleton || currentExercise == null) {
                ScenarioPracticeDetailSkeletonCard(modifier = Modifier.fillMaxSize())
            } else {
                // This card and the bottom bar both send play taps to the same view model handler.
                ScenarioPracticeDetailMainCard(
                    current = presentation.progressExerciseNumber,
                    total = presentation.progressExerciseTotal,
                    sourceText = currentExercise.originalText,
                    matchedSourceTokenIDs = presentation.followReadingMatchedTokenIDs,
                    translatedText = currentExercise.translatedText,
                    isSpeakerActive = presentation.isCurrentExerciseAudioPlaying,
                    isRecording = presentation.isFollowReadingListening,
                    showWaveform = presentation.isFollowReadingPromptVisible,
                    result = presentation.followReadingResult,
                    followReadingWaveformHeights = presentation.followReadingWaveformHeights,
                    onPlayTapped = viewModel::handlePlayAudioTap,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Previous can appear muted on the first exercise independently of whether it is enabled.
        // The next button's title and enablement both come from the presentation, and one handler
        // serves both the next and the finish taps.
        ScenarioPracticeBottomActionBar(
            isPreviousMuted = presentation.isOnFirstExercise,
            previousEnabled = presentation.canGoToPrevious,
            nextEnabled = presentation.canTriggerNextAction,
            nextActionTitle = presentation.nextActionTitle,
            onPreviousTapped = viewModel::handlePreviousExerciseTap,
            onPlayTapped = viewModel::handlePlayAudioTap,
            onNextTapped = viewModel::handleNextOrFinishTap,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .padding(top = 40.dp, bottom = appFixedBottomPadding())
        )
    }
}
