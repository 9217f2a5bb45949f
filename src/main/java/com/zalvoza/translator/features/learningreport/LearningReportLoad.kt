package com.zalvoza.translator.features.learningreport

import java.time.LocalDate

/** Resolved view state plus the requested date. */
data class LearningReportLoad(val date: LocalDate?, val state: LearningReportUiState)
