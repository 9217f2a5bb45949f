package com.zalvoza.translator.features.learningreport

/** What the report page shows; only the error state is read in this version. */
sealed interface LearningReportUiState {
    data class Error(val message: String) : LearningReportUiState
}
