/*
 * A function object that interrupts all processing segments through the coordinator and returns
 * the interrupted copies.
 */
package com.zalvoza.translator.features.expression.correction.session

internal class InterruptProcessingSegmentsAdapter(
    private val coordinator: CorrectionSessionCoordinator
) : () -> List<CorrectionSegment> {
    override fun invoke(): List<CorrectionSegment> = coordinator.interruptProcessingSegments()
}
