/*
 * Maps a domain scenario to its card presentation: counts become plain decimal strings, fixed
 * Chinese labels are attached, and pin text and the badge and delete flags come from the pinned
 * and system-preset state.
 */
package com.zalvoza.translator.features.scenariopractice.components.list

import com.zalvoza.translator.features.scenariopractice.domain.ScenarioPracticeScenario

object ScenarioPracticeCardPresenter {
    /**
     * Depends only on its argument; for example a pinned, non-preset scenario gets pin text "取消置顶"
     * with showsAIBadge and canDelete both true, while a preset gets both false.
     */
    fun presentation(scenario: ScenarioPracticeScenario): ScenarioPracticeCardPresentation {
        return ScenarioPracticeCardPresentation(
            title = scenario.title,
            description = scenario.description,
            sentenceValueText = scenario.exerciseCount.toString(),
            sentenceLabelText = "句子",
            wordValueText = scenario.wordCount.toString(),
            wordLabelText = "词汇量",
            minutePrefixText = "≈",
            minuteValueText = scenario.estimatedMinutes.toString(),
            minuteLabelText = "分钟",
            isUnread = scenario.isUnread,
            showsAIBadge = !scenario.isSystemPreset,
            isPinned = scenario.isPinned,
            pinActionText = if (scenario.isPinned) "取消置顶" else "置顶",
            contextPinActionText = if (scenario.isPinned) "取消置顶" else "置顶",
            canDelete = !scenario.isSystemPreset,
        )
    }
}
