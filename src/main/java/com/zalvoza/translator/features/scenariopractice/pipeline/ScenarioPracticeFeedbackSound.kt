package com.zalvoza.translator.features.scenariopractice.pipeline

/** 情景练习反馈音效类型，正确和错误两种。 */
enum class ScenarioPracticeFeedbackSound { Correct, Error }
