/*
 * Holds one immutable snapshot of a scenario practice detail screen's state: the current exercise
 * and its audio, navigation flags, follow-reading progress and waveform, the finish dialog, an
 * exit signal and progress counts. With every default, it describes a loading state: no exercise,
 * skeleton shown, empty audio, idle follow-reading and zero progress.
 */
package com.zalvoza.translator.features.scenariopractice.viewmodels

import com.zalvoza.translator.features.scenariopractice.components.detail.scenarioPracticeFollowReadingWaveformConfiguration
import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeExercise
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingPhase
import com.zalvoza.translator.features.scenariopractice.session.ScenarioPracticeFollowReadingResult

/**
 * The flags are stored separately and never derived from each other, so an update through copy()
 * must set related ones together, such as canGoToPrevious and isOnFirstExercise. The matched token
 * IDs are a Set, so a repeated ID counts once.
 */
data class ScenarioPracticeDetailPresentation(
    val scenarioTitle: String = "",
    val currentExercise: ScenarioPracticeExercise? = null,
    val isShowingExerciseSkeleton: Boolean = true,
    val currentAudioStatus: ScenarioPracticeExerciseAudioStatus = ScenarioPracticeExerciseAudioStatus.Empty,
    val isCurrentExerciseAudioPlaying: Boolean = false,
    val canGoToPrevious: Boolean = false,
    val isOnFirstExercise: Boolean = true,
    val canGoToNext: Boolean = false,
    val canTriggerNextAction: Boolean = false,
    val followReadingMatchedTokenIDs: Set<Int> = emptySet(),
    val followReadingPhase: ScenarioPracticeFollowReadingPhase = ScenarioPracticeFollowReadingPhase.Idle,
    val followReadingResult: ScenarioPracticeFollowReadingResult? = null,
    val isFollowReadingListening: Boolean = false,
    val isFollowReadingPromptVisible: Boolean = true,
    val followReadingWaveformHeights: List<Double> = scenarioPracticeFollowReadingWaveformConfiguration.idleHeights,
    val isShowingFinishDialog: Boolean = false,
    val shouldExitToScenarioList: Boolean = false,
    val progressExerciseNumber: Int = 0,
    val progressExerciseTotal: Int = 0,
    val nextActionTitle: String = "下一题"
)
