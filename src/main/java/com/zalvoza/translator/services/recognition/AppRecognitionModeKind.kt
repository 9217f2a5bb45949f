/*
 * Lists the three recognition mode kinds; analyticsModeID maps each one to an ID.
 */
package com.zalvoza.translator.services.recognition

enum class AppRecognitionModeKind {
    Translation,
    Correction,
    ScenarioPractice,
}
