/*
 * Names the three phases an item can hold; Generating is the default.
 */
package com.zalvoza.translator.features.scenariopractice.state

enum class ScenarioPracticeGenerationStatusPhase {
    Generating,
    Success,
    Failed
}
