package com.zalvoza.translator.features.learningreport

/** The five modules of a learning report. */
data class ReportModules(
    val speaking: ReportSpeaking,
    val grammar: ReportGrammar,
    val scenario: ReportScenario,
    val textbook: ReportTextbook,
    val listening: ReportListening,
)
