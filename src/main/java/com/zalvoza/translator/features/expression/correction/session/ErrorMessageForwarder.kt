/*
 * Emitting suspends while the coordinator's error flow buffer is full, so a slow collector there
 * delays the source flow.
 */
package com.zalvoza.translator.features.expression.correction.session

import kotlinx.coroutines.flow.FlowCollector

/** 将收集到的错误消息转发给协调器的错误消息流。 */
internal class ErrorMessageForwarder(
    private val coordinator: CorrectionSessionCoordinator
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        coordinator.mutableErrorMessages.emit(value)
    }
}
