/*
 * Wraps the coordinator's segment interruption as a no-argument function that returns the segments
 * it interrupted.
 */
package com.zalvoza.translator.features.expression.translation.session

internal class InterruptProcessingSegmentsFunction(
    private val receiver: TranslationSessionCoordinator,
) : () -> List<TranslationSegment> {
    override fun invoke(): List<TranslationSegment> =
        receiver.interruptProcessingSegments()
}
