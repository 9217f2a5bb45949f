/*
 * Implements a FlowCollector that pushes each emitted string into the coordinator's
 * mutableErrorMessages, suspending for as long as that emit suspends.
 */
package com.zalvoza.translator.features.expression.translation.session

import kotlinx.coroutines.flow.FlowCollector

private class ErrorMessageForwarder(
    private val coordinator: TranslationSessionCoordinator,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        coordinator.mutableErrorMessages.emit(value)
    }
}
