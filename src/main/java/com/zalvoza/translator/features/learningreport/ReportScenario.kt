package com.zalvoza.translator.features.learningreport

/** 场景模块。 */
data class ReportScenario(
    val visible: Boolean,
    val completedUnitCount: Int,
    val unitVocabularyCount: Int,
    val unitSentenceCount: Int,
)
