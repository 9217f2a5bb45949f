/*
 * Wraps the coordinator as a function, so each final transcript is appended as a segment and sent
 * for correction.
 */
package com.zalvoza.translator.features.expression.correction.session

import com.zalvoza.translator.services.asr.ASRTranscriptFinal

internal class AppendSegmentAdapter(
    private val coordinator: CorrectionSessionCoordinator
) : (ASRTranscriptFinal) -> Unit {
    override fun invoke(transcript: ASRTranscriptFinal) {
        coordinator.appendSegmentAndStartCorrection(transcript)
    }
}
