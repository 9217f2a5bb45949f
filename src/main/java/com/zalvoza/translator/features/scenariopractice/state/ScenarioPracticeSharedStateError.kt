/*
 * Defines a sealed exception whose single case, Unavailable, carries a fixed message.
 */
package com.zalvoza.translator.features.scenariopractice.state

sealed class ScenarioPracticeSharedStateError(message: String) : Exception(message) {
    data object Unavailable : ScenarioPracticeSharedStateError("ScenarioPractice is unavailable")
}
